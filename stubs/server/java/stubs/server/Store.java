/*
 * Part of the replacement server of the app's REST API for local runs and tests (see LiveHostServer):
 * its in-memory state. The classes carry the JSON field names the app's models read, so Gson writes
 * them as they are; transient fields are server-only state and never leave the server.
 */
package stubs.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds all of the server's state in plain maps and lists, seeded in the constructor with a fixed
 * set of props items, price tiers, dictionaries, settings, cards and goods. Nothing is written
 * out, so every start of the server begins from these same values and from uid 10001, order 1 and
 * present 1.
 */
final class Store {

    /** User (data.model.user.User) plus the server's own account, session and online state. */
    static final class User {
        String uid, nickname, avatar;
        int gender = 3;
        String phone, name;
        int firendnum, nameModified;
        String region = "";
        int hasPwd, userType = 1;

        transient String password, snsKey;
        transient final Set<String> friends = new LinkedHashSet<>();
        transient long primary, secondary;            // account type 1 (consumer) and type 2 (income)
        transient boolean online;
        transient String sessionKey, liveKey, inRoom;
        transient long iat, exp;
        transient float latitude, longitude;
        transient final Deque<Long> voiceTimes = new ArrayDeque<>();
    }

    static final class Guest {
        String uid, name, nickname, avatar, deviceType = "phone";
    }

    static final class GuestInfo {
        boolean enableApply = true, enableSwitch = true;
        String policy = "manual", intervalSecond = "0", currentGuest;
        List<String> enableGuestList = new ArrayList<>();
        List<Guest> currentGuestList = new ArrayList<>();
    }

    static final class NextRoom {
        String cover, nextRoom;
    }

    static final class Product {
        String goodsId, description, pic1Url;
        long price;
        String priceDesc;
        long stock;
        boolean hasModel, freeExpress;
        String templateDesc;
        long salesVolume;
    }

    static final class Props {
        int logoVisible = 1, titleVisible = 1, assoVisible;
        List<String> cardIdList = new ArrayList<>();
        List<Product> goodsList = new ArrayList<>();
        Product goodsRecommend;
        String instanceId;
    }

    /** A room picture (data.model.live.helper.Picture); served encrypted with its own key. */
    static final class Picture {
        String key, name, url;
        transient byte[] plain;
    }

    /** Room (data.model.live.Room); the room id is its owner's uid. Status 0: closed. */
    static final class Room {
        String roomid, roundNo;
        int memberAmount;
        String roundSeq;
        int type = 1, status;
        String bucket;
        long startTime;
        String cover, picName;
        boolean hasPic;
        String title, liveKey, location;
        int locationVisible, ticketPrice;
        String assoUid;
        boolean hasAsso;
        String guest;
        int guestStatus;
        GuestInfo guestInfo;
        NextRoom nextRoom;
        User info;
        Props properties = new Props();

        transient int seq, permission;   // permission of a private room: 1 friends, 2 the invited
        transient String accessCode, closeReason;
        transient boolean voiceOn = true;
        transient byte[] coverBytes;
        transient final Set<String> viewers = new LinkedHashSet<>();
        transient final Set<String> silenced = new LinkedHashSet<>();
        transient final Set<String> kicked = new LinkedHashSet<>();
        transient final Set<String> tickets = new LinkedHashSet<>();   // "roundNo/uid"
        transient final Set<String> invited = new LinkedHashSet<>();   // guests invited
        transient final Set<String> invitedViewers = new LinkedHashSet<>();
        transient final Set<String> applied = new LinkedHashSet<>();
        transient final Set<String> assoPending = new LinkedHashSet<>();
        transient final Map<String, List<Picture>> pictures = new HashMap<>(); // "roundNo/roundSeq"
    }

    /** Recharge order (data.model.payment.RspOrder). Status 0 paid, 1 waiting for payment, 2 failed. */
    static final class Order {
        String uid, orderNo, channelId;
        int orderStatus = 1;
        String channelSn, description;
        int channelOrderNo;
        String productId, goodId;
        int quantity, tranAmt, amount;

        transient String prepayId;
    }

    static final class Code {
        String phone, code, purpose;
        long expires;
    }

    /** A props item (data.model.app.Item) without its icon address, which depends on the port. */
    static final class ItemDef {
        final String pid, name, description;
        final int type, amount, continuous, idx;

        ItemDef(String pid, int type, String name, String description, int amount, int continuous, int idx) {
            this.pid = pid;
            this.type = type;
            this.name = name;
            this.description = description;
            this.amount = amount;
            this.continuous = continuous;
            this.idx = idx;
        }
    }

    /** data.model.app.AmtTrans: amounts in the balance's unit (tenths of a bean), payAmt in fen. */
    static final class AmtTrans {
        String id;
        int type, amount, payAmt;
        String productId;
        int additional;

        AmtTrans(String id, int type, int amount, int payAmt, String productId, int additional) {
            this.id = id;
            this.type = type;
            this.amount = amount;
            this.payAmt = payAmt;
            this.productId = productId;
            this.additional = additional;
        }
    }

    static final class Param {
        String member, value;

        Param(String member, String value) {
            this.member = member;
            this.value = value;
        }
    }

    static final class Dict {
        String member;
        List<Param> param = new ArrayList<>();

        Dict(String member, String... pairs) {
            this.member = member;
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                param.add(new Param(pairs[i], pairs[i + 1]));
            }
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> uidByPhone = new HashMap<>();
    final Map<String, String> uidBySns = new HashMap<>();
    final Map<String, String> sessions = new HashMap<>();      // token -> uid
    final Map<String, Code> codes = new HashMap<>();           // code token -> code
    final Map<String, String> lastCode = new HashMap<>();      // phone -> last code issued
    final Map<String, Room> rooms = new LinkedHashMap<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final Map<String, String> orderByPrepay = new HashMap<>();
    final Map<String, String> lastOrder = new HashMap<>();     // uid -> last order number
    final long started = System.currentTimeMillis();
    int nextUid = 10001, nextOrder = 1, nextPresent = 1;

    final List<ItemDef> items = new ArrayList<>();
    final List<AmtTrans> amtTrans = new ArrayList<>();
    final List<Dict> dictionary = new ArrayList<>();
    final List<Dict> properties = new ArrayList<>();
    final List<String> cardIds = new ArrayList<>();
    final List<String[]> goods = new ArrayList<>();            // id, description, price in fen, stock

    Store() {
        // Gifts (type 1), the paid comment (2), the voice comment (3) and the red packet (4);
        // amounts in tenths of a bean, as the app divides them by 10.
        items.add(new ItemDef("1001", 1, "玫瑰", "送一朵玫瑰", 10, 1, 1));
        items.add(new ItemDef("1002", 1, "棒棒糖", "甜甜的棒棒糖", 50, 1, 2));
        items.add(new ItemDef("1003", 1, "掌声", "热烈的掌声", 100, 1, 3));
        items.add(new ItemDef("1004", 1, "爱心", "满满的爱心", 520, 0, 4));
        items.add(new ItemDef("1005", 1, "跑车", "豪华跑车", 5200, 0, 5));
        items.add(new ItemDef("1006", 1, "城堡", "梦幻城堡", 13140, 0, 6));
        items.add(new ItemDef("2001", 2, "弹幕", "飘在屏幕上的评论", 10, 0, 1));
        items.add(new ItemDef("3001", 3, "语音", "语音评论", 0, 0, 1));
        items.add(new ItemDef("4001", 4, "红包", "直播间红包", 100, 0, 1));

        amtTrans.add(new AmtTrans("101", 1, 60, 600, "xq.recharge.6", 0));
        amtTrans.add(new AmtTrans("102", 1, 300, 3000, "xq.recharge.30", 0));
        amtTrans.add(new AmtTrans("103", 1, 980, 9800, "xq.recharge.98", 20));
        amtTrans.add(new AmtTrans("104", 1, 2980, 29800, "xq.recharge.298", 100));
        amtTrans.add(new AmtTrans("105", 1, 5880, 58800, "xq.recharge.588", 300));
        amtTrans.add(new AmtTrans("201", 2, 100, 100, "xq.exchange.10", 0));
        amtTrans.add(new AmtTrans("301", 3, 1000, 100, "xq.withdraw.100", 0));

        dictionary.add(new Dict("gender", "1", "男", "2", "女", "3", "保密"));
        dictionary.add(new Dict("roomType", "1", "公共房间", "2", "私人房间"));
        dictionary.add(new Dict("roomStatus", "0", "未开播", "1", "直播预览", "2", "直播中"));
        dictionary.add(new Dict("orderStatus", "0", "支付成功", "1", "等待支付", "2", "支付失败"));
        dictionary.add(new Dict("accType", "1", "消费账户", "2", "收入账户", "3", "冻结账户"));

        properties.add(new Dict("live", "heartbeatSeconds", "300", "voiceMaxSeconds", "10",
                "voicePerMinute", "5"));
        properties.add(new Dict("payment", "channels", "2", "moneyUnit", "10"));

        cardIds.add("card-1");
        cardIds.add("card-2");
        cardIds.add("card-3");

        goods.add(new String[]{"g1001", "星河纪念T恤", "5900", "200"});
        goods.add(new String[]{"g1002", "直播间定制马克杯", "3900", "120"});
        goods.add(new String[]{"g1003", "主播签名照", "1990", "50"});
    }

    ItemDef item(String pid) {
        for (ItemDef item : items) {
            if (item.pid.equals(pid)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Only recharge tiers (type 1) are matched, by either id or product id, so "101" and
     * "xq.recharge.6" both give the first tier, while the exchange and withdrawal entries "201"
     * and "301" are never returned.
     */
    AmtTrans amtTrans(String idOrProduct) {
        for (AmtTrans trans : amtTrans) {
            if (trans.type == 1 && (trans.id.equals(idOrProduct) || trans.productId.equals(idOrProduct))) {
                return trans;
            }
        }
        return null;
    }

    String param(String dict, String member, String fallback) {
        for (Dict d : properties) {
            if (d.member.equals(dict)) {
                for (Param p : d.param) {
                    if (p.member.equals(member)) {
                        return p.value;
                    }
                }
            }
        }
        return fallback;
    }

    Room roomOfRound(String roundNo) {
        for (Room room : rooms.values()) {
            if (roundNo != null && roundNo.equals(room.roundNo)) {
                return room;
            }
        }
        return null;
    }
}
