/*
 * Drives one live room screen: it feeds the viewer and comment lists, starts pulling or pushing
 * the video stream, exchanges encrypted pictures ("cards"), and turns room events into list
 * updates and activity calls. Two app-wide buses are subscribed in the constructor; every event
 * from RxEventBus goes through dispatchEvent, and every event from EventBus goes through
 * showPushError, until dispose is called. pullStream and pushStream first obtain a stream server
 * (from a lookup call, a server cached in the shared LiveRoomState, or the stored guest stream
 * info), then build the URL and headers and hand off to the activity. Room, user status, pictures,
 * current card and stream servers live in the LiveRoomState singleton, so other code sees the same
 * values. Card adapters must be created through their getters before uploadPictures or switchCard
 * use them.
 */
package tv.evnono.fiesta.ui.living;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.picasso.Downloader;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.observers.EmptyCompletableObserver;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import tv.evnono.fiesta.BuildConfig;
import tv.evnono.fiesta.XQApp;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.util.HexUtil;
import tv.evnono.fiesta.common.header.HeaderStore;
import tv.evnono.fiesta.config.AppConfig;
import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.DeviceInfo;
import tv.evnono.fiesta.data.LiveRoomState;
import tv.evnono.fiesta.data.MqttManager;
import tv.evnono.fiesta.data.PropsCache;
import tv.evnono.fiesta.data.login.ControlAction;
import tv.evnono.fiesta.data.media.MediaFile;
import tv.evnono.fiesta.data.model.app.Item;
import tv.evnono.fiesta.data.model.lb.StreamServerResponse;
import tv.evnono.fiesta.data.model.live.GuestStreamInfo;
import tv.evnono.fiesta.data.model.live.InviteFriendsRequest;
import tv.evnono.fiesta.data.model.live.Room;
import tv.evnono.fiesta.data.model.live.RoomUserList;
import tv.evnono.fiesta.data.model.live.UserStatus;
import tv.evnono.fiesta.data.model.live.VoiceSwitch;
import tv.evnono.fiesta.data.model.live.helper.Guest;
import tv.evnono.fiesta.data.model.live.helper.GuestInfo;
import tv.evnono.fiesta.data.model.live.helper.Picture;
import tv.evnono.fiesta.data.model.live.helper.PointRequest;
import tv.evnono.fiesta.data.model.live.props.CommentRequest;
import tv.evnono.fiesta.data.model.live.props.Gift;
import tv.evnono.fiesta.data.model.live.props.GiftRequest;
import tv.evnono.fiesta.data.model.live.props.VoiceRequest;
import tv.evnono.fiesta.data.model.live.shop.Product;
import tv.evnono.fiesta.data.model.message.CommentPlayload;
import tv.evnono.fiesta.data.model.user.Friend;
import tv.evnono.fiesta.data.model.user.User;
import tv.evnono.fiesta.event.RxEventBus;
import tv.evnono.fiesta.api.models.AnswerCardEvent;
import tv.evnono.fiesta.api.models.EventUtils;
import tv.evnono.fiesta.api.models.LeaveRoomEvent;
import tv.evnono.fiesta.api.models.NamedIdEvent;
import tv.evnono.fiesta.event.room.BanNotice;
import tv.evnono.fiesta.event.room.BinaryMessage;
import tv.evnono.fiesta.event.room.ContentNotice;
import tv.evnono.fiesta.event.room.EmptyAck;
import tv.evnono.fiesta.event.room.EmptyMarker;
import tv.evnono.fiesta.event.room.EmptyPayload;
import tv.evnono.fiesta.event.room.EmptySignal;
import tv.evnono.fiesta.event.room.EmptyToken;
import tv.evnono.fiesta.event.room.FlagWrapper;
import tv.evnono.fiesta.event.room.FlaggedNotice;
import tv.evnono.fiesta.event.room.GuestInfoHolder;
import tv.evnono.fiesta.event.room.JoinNotice;
import tv.evnono.fiesta.event.room.KickNotice;
import tv.evnono.fiesta.event.room.LeaveNotice;
import tv.evnono.fiesta.event.room.MuteNotice;
import tv.evnono.fiesta.event.room.NameNotice;
import tv.evnono.fiesta.event.room.PresentNotice;
import tv.evnono.fiesta.event.room.ProductHolder;
import tv.evnono.fiesta.event.room.RoomEvent;
import tv.evnono.fiesta.event.room.TextHolder;
import tv.evnono.fiesta.event.room.TextUserNotice;
import tv.evnono.fiesta.event.room.TitleNotice;
import tv.evnono.fiesta.event.room.UserMessage;
import tv.evnono.fiesta.event.room.UserNotice;
import tv.evnono.fiesta.live.LiveConfig;
import tv.evnono.fiesta.network.http.ApiClient;
import tv.evnono.fiesta.network.http.LiveAPI;
import tv.evnono.fiesta.sdk.XQLiveSDK;
import tv.evnono.fiesta.ui.activity.LivingActivity;
import tv.evnono.fiesta.ui.adapter.CommentAdapter;
import tv.evnono.fiesta.ui.adapter.GestureGridAdapter;
import tv.evnono.fiesta.ui.adapter.ItemAdapter;
import tv.evnono.fiesta.ui.adapter.ProductAdapter;
import tv.evnono.fiesta.ui.adapter.RoomViewerAdapter;
import tv.evnono.fiesta.ui.adapter.TextImageAdapter;
import tv.evnono.fiesta.init.ImageLoader;

/**
 * One instance per live screen, bound to its activity; the boolean passed in at construction
 * decides which server lookups and which stream key are used for the rest of its life.
 */
public class LivingViewModel {
  private static final String TAG = "LivingViewModel";

  /**
   * Remaining automatic attempts per direction. Each error decrements and retries while the count
   * stays above zero, and each success resets it to 3, so with the start value 3 a stream gets
   * three tries (3→2 retry, 2→1 retry, 1→0 dialog) before the user is asked.
   */
  private int pullRetries;
  private int pushRetries;

  private LivingActivity activity;

  /**
   * Set only in the constructor; besides choosing lookups, it changes guest list layout, event
   * handling and the key used for push headers.
   */
  private boolean broadcaster;
  /**
   * Changed only through setGuestMode; dispatchEvent reads it to suppress answer-card, product and
   * restart handling while this user is acting as a guest.
   */
  private boolean guestMode;

  private AccountManager userStore;
  private LiveRoomState roomHolder;

  /**
   * Viewer and comment adapters are built eagerly in the constructor; the card, product and guest
   * adapters below stay null until their getters first run.
   */
  private RoomViewerAdapter viewerAdapter;
  private CommentAdapter commentAdapter;
  private GestureGridAdapter cardAdapter;
  private ProductAdapter productAdapter;
  private BaseAdapter guestAdapter;
  private ItemAdapter guestListAdapter;

  /**
   * Kept so dispose can end both bus subscriptions; without disposing, the buses keep calling back
   * into this object and its activity.
   */
  private Disposable pushErrorSubscription;
  private Disposable roomEventSubscription;

  /**
   * Last picture written by decryptPicture, or null after an empty picture name arrives; every
   * change is followed by posting ChangeImageRunnable to the UI thread.
   */
  private File cachedFile;

  private LiveAPI liveApi;

  /**
   * Both subscriptions start immediately, so events can arrive before the caller has finished
   * configuring the object (for example before setGuestMode is called).
   */
  public LivingViewModel(LivingActivity activity, boolean broadcaster) {
    pullRetries = 3;
    pushRetries = 3;

    this.activity = activity;
    this.broadcaster = broadcaster;
    this.userStore = AccountManager.getInstance();
    this.roomHolder = LiveRoomState.getInstance();

    this.viewerAdapter = new RoomViewerAdapter(this.broadcaster);
    this.commentAdapter = new CommentAdapter(activity);
    // Seeds the comment list with a system line; a null author marks lines that carry no nickname,
    // the same form dispatchEvent uses for enter, leave and guest notices.
    this.commentAdapter.addComment(null, activity.getString(R.string.living_comment_init));
    // Exceptions are caught inside each consumer because an exception thrown out of an RxJava
    // Consumer ends the subscription, which would silence all later events for this screen.
    pushErrorSubscription = EventBus.getInstance().getObservable().subscribe(new Consumer<Object>() {
      @Override
      public void accept(Object event) throws Exception {
        try {
          showPushError(event);
        } catch (Exception e) {
          if (AppConfig.logEnabled) {
            e.printStackTrace();
          }
        }
      }
    });
    roomEventSubscription = RxEventBus.getInstance().getObservable().subscribe(new Consumer<Object>() {
      @Override
      public void accept(Object event) throws Exception {
        try {
          dispatchEvent(event);
        } catch (Exception e) {
          if (AppConfig.logEnabled) {
            e.printStackTrace();
          }
        }
      }
    });
    this.liveApi = ApiClient.getLiveApi();
  }

  /**
   * Can be called repeatedly; each subscription is disposed at most once and null or
   * already-disposed subscriptions are skipped.
   */
  public void dispose() {
    if (pushErrorSubscription != null && !pushErrorSubscription.isDisposed()) {
      pushErrorSubscription.dispose();
    }
    if (roomEventSubscription != null && !roomEventSubscription.isDisposed()) {
      roomEventSubscription.dispose();
    }
  }

  public RoomViewerAdapter getViewerAdapter() {
    return viewerAdapter;
  }

  public CommentAdapter getCommentAdapter() {
    return commentAdapter;
  }

  public void setGuestMode(boolean guestMode) {
    this.guestMode = guestMode;
  }

  public boolean isGuestMode() {
    return guestMode;
  }

  public boolean isBroadcaster() {
    return broadcaster;
  }

  /**
   * True only for a broadcaster whose user id differs from the room id. Example: user "7" in room
   * "42" gives true, user "42" in room "42" gives false, any non-broadcaster gives false. Requires
   * a current room with a non-null room id.
   */
  public boolean isSelfGuest() {
    return broadcaster && !getRoom().getRoomId().equals(userStore.getUserId());
  }

  public boolean hasGuestInfo() {
    return getRoom().getGuestInfo() != null;
  }

  public Room getRoom() {
    return roomHolder.getRoom();
  }

  /**
   * Stores the room first, so getRoom inside the callbacks already sees it. When the room has
   * pictures, the list is fetched and handled on the io scheduler, stored in the shared state, and
   * each picture's bitmap is loaded; only a picture whose hex-encoded name equals the room's
   * picName is decrypted and shown.
   */
  public void updateRoom(Room room) {
    roomHolder.setRoom(room);
    if (room.hasPic()) {
      ApiClient.getKmApi().downloadPictures(room.getRoomId(), room.getRroundNo(), room.getRroundSeq())
          .subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Consumer<List<Picture>>() {
        @Override public void accept(final List<Picture> pictures) throws Exception {
          roomHolder.setPictures(pictures);
          // download is successfully
          for (final Picture picture : pictures) {
            ImageLoader.loadBitmap(activity, picture.getUrl(), new ImageLoader.ImageLoadCallback() {
              @Override public void onSuccess(Downloader.Response imageResource) {
                // The room keeps the picture name in hex-encoded form, so the raw picture name is
                // encoded before comparing; a null picName means no picture is selected and
                // nothing is decrypted.
                if (getRoom().getPicName() != null && HexUtil.encode(picture.getName()).equals(getRoom().getPicName())) {
                  decryptPicture(imageResource, picture);
                }
              }

              @Override public void onFailure() {

              }
            });
          }
        }
      });
    }
  }

  /**
   * Created on first call and reused afterwards.
   */
  public ItemAdapter getGuestListAdapter() {
    if (guestListAdapter == null) {
      guestListAdapter = new ItemAdapter(activity);
    }
    return guestListAdapter;
  }

  /**
   * Card ids are read from the room properties only when the adapter is first built; later room
   * changes do not reach it. When the properties or the id list are absent, null is passed to the
   * adapter.
   */
  public GestureGridAdapter getCardAdapter() {
    if (cardAdapter == null) {
      List<String> cardIds = null;
      if (getRoom().getProperties() != null && getRoom().getProperties().getCardIds() != null) {
        cardIds = getRoom().getProperties().getCardIds();
      }
      cardAdapter = new GestureGridAdapter(activity, cardIds);
    }
    return cardAdapter;
  }

  /**
   * Same lazy pattern as getCardAdapter: the product list is taken from the room properties once,
   * or null when absent.
   */
  public ProductAdapter getProductAdapter() {
    if (productAdapter == null) {
      List<Product> products = null;
      if (getRoom().getProperties() != null && getRoom().getProperties().getProducts() != null) {
        products = getRoom().getProperties().getProducts();
      }
      productAdapter = new ProductAdapter(activity, products);
    }
    return productAdapter;
  }

  /**
   * For non-broadcasters, position 0 is a synthetic entry made from the room owner and real guests
   * move down one. Example with guests [a, b]: a watcher sees count 3 with positions 0 = owner, 1
   * = a, 2 = b; a broadcaster sees count 2 with 0 = a, 1 = b. Needs non-null guest info whenever
   * the adapter is asked for its count or items.
   */
  public BaseAdapter getGuestAdapter() {
    if (guestAdapter == null) {
      guestAdapter = new TextImageAdapter(activity) {
        // Built once from the room owner on first request and reused, so a later change of room
        // owner is not reflected in position 0.
        Guest defaultGuest = null;

        // The base adapter works with Object items; this override and the one below cast to Guest
        // and forward to the typed overloads at the end of the class.
        @Override protected String getText(Object data, int position) {
          return getText((Guest) data, position);
        }

        @Override protected String getImageUrl(Object data, int position) {
          return getImageUrl((Guest) data, position);
        }

        @Override public Object getItem(int position) {
          return getGuest(position);
        }

        // Adds one slot for the synthetic owner entry that getGuest places at position 0 for
        // watchers.
        @Override public int getCount() {
          int count = getRoom().getGuestInfo().getCurrentGuestList().size();
          if (!isBroadcaster()) {
            count++;
          }
          return count;
        }

        public Guest getGuest(int position) {
          roundImages = true;
          Guest guest;
          if (!isBroadcaster()) {
            if (position == 0) {
              if (defaultGuest == null) {
                defaultGuest = Guest.getDefaultGuest(getRoom().getUser());
              }
              guest = defaultGuest;
            } else {
              guest = getRoom().getGuestInfo().getCurrentGuestList().get(position - 1);
            }
          } else {
            guest = getRoom().getGuestInfo().getCurrentGuestList().get(position);
          }
          return guest;
        }

        protected String getText(Guest data, int position) {
          return data.getNickname();
        }

        protected String getImageUrl(Guest data, int position) {
          return data.getAvatar();
        }
      };
    }
    return guestAdapter;
  }

  /**
   * Replaces the viewer list with the server's list; the callback runs on the main thread because
   * it changes adapter data.
   */
  public void loadViewers() {
    liveApi.getRoomUser(roomHolder.getRoom().getRoomId())
        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<RoomUserList>() {
      @Override public void accept(RoomUserList userList) throws Exception {
        viewerAdapter.setViewers(userList.getUserList());
      }
    });
  }

  /**
   * Network work runs on the io scheduler and both callbacks run on the main thread, which the
   * handlers need because they call into the activity and show dialogs.
   */
  private void subscribeStream(Observable<StreamServerResponse> observable, Consumer<StreamServerResponse> next, Consumer<Throwable> error) {
    observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(next, error);
  }

  /**
   * Resolves a stream server and starts playback through the activity. The success consumer builds
   * the play URL, a header block and key info; the error consumer retries or asks the user. The
   * retry flag is passed on unchanged to every repeated call.
   */
  public void pullStream(final boolean retry) {
    Consumer<StreamServerResponse> success = new Consumer<StreamServerResponse>() {
      @Override
      public void accept(StreamServerResponse server) throws Exception {
        // Any success restores the full retry budget, so a later failure again gets three
        // attempts.
        pullRetries = 3;
        String url;
        String signature;
        Room room = getRoom();

        String key;
        // A broadcaster pulling (the path taken with guest stream info) uses the live key stored
        // in the user status; watchers use the key carried by the room.
        if (isBroadcaster()) {
          // from data store
          key = roomHolder.getUserStatus().getLiveKey();
        } else {
          key = room.getLiveKey();
        }
        // Length-prefixed, space-separated key info. Example: session key "ab12" and key "cd" give
        // "4 ab12 2 cd". Both keys must be non-null here or the call fails and is routed to the
        // error handler.
        String keyInfo = new StringBuilder().append(roomHolder.getUserStatus().getSessionKey().length()).append(' ')
            .append(roomHolder.getUserStatus().getSessionKey()).append(' ')
            .append(key.length()).append(' ')
            .append(key).toString();

        // A null server only comes from the direct same-area call at the end of this method; in
        // that case the address and routing come from the stored guest stream info instead.
        if (server != null) {
          // The first resolved server is kept as a backup, and later watcher pulls reuse it
          // through Observable.just instead of a new lookup.
          if (roomHolder.getBackupStreamServer() == null) {
            roomHolder.setBackupStreamServer(server);
          }
          if (room.getGuestInfo() != null) {
            String guest = room.getGuestInfo().getCurrentGuest();
            if (guest == null) {
              guest = "0";
            }
            url = String.format("ijkhttphook://%s/%s/%s.flv", server.getIp(),
                room.getRoomId(), guest);
          } else {
            url = String.format("ijkhttphook://%s/%s/%s.flv", server.getIp(),
                room.getRoomId(), room.getUser().getUserId());
          }
          // CRLF-separated header lines passed to the player with the URL; both branches send the
          // same five fields and differ only in where routing and same-area come from.
          signature = String.format("Dynamic-routing:%s\r\n" +
                  "authorization:%s\r\n" +
                  "request-id:%s\r\n" +
                  "device-id:%s\r\n" +
                  "same-area:%s",
              server.getIpRoute(),
              AccountManager.getInstance().getAuthorizationOrEmpty(),
              AccountManager.getInstance().getUserId(),
              DeviceInfo.getAndroidId(),
              server.getSameArea() ? "true" : "false");
        } else {
          GuestStreamInfo info = roomHolder.getGuestStreamInfo();
          url = String.format("ijkhttphook://%s/%s/%s.flv", info.getSsIp(),
              room.getRoomId(), room.getUser().getUserId());
          signature = String.format("Dynamic-routing:%s\r\n" +
                  "authorization:%s\r\n" +
                  "request-id:%s\r\n" +
                  "device-id:%s\r\n" +
                  "same-area:%s",
              info.getSsParam(),
              AccountManager.getInstance().getAuthorizationOrEmpty(),
              AccountManager.getInstance().getUserId(),
              DeviceInfo.getAndroidId(),
              info.isSameArea() ? "true" : "false");
        }

        activity.playStream(url, signature, keyInfo);

        // Only in the "sdk" build type: reports success to the host callback, with first argument
        // 1 for broadcaster and 2 for watcher and second argument 1 here, against 4 in
        // notifyRefresh.
        if (BuildConfig.BUILD_TYPE.equals("sdk")) {
          if (isBroadcaster()) {
            XQLiveSDK.getBroadcastCallback()
                .onResult(XQLiveSDK.buildResult(1, 1, "OK"));
          } else {
            XQLiveSDK.getWatchCallback()
                .onResult(XQLiveSDK.buildResult(2, 1, "OK"));

          }
        }
      }
    };
    Consumer<Throwable> error = new Consumer<Throwable>() {
      @Override
      public void accept(Throwable throwable) throws Exception {
        pullRetries--;
        if (pullRetries > 0) {
          pullStream(retry);
        } else {
          // After the budget is spent: cancel reports "pull_failed" and closes the screen; OK
          // pulls again if a room is still set. The counter is not reset here, so a further
          // failure goes straight back to this dialog.
          new AlertDialog.Builder(activity).setTitle(R.string.error)
              .setMessage(R.string.error_pull).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              notifyRefresh("pull_failed");
              activity.finish();
            }
          }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              // start pull again
              if (getRoom() != null) {
                pullStream(retry);
              }
              dialog.dismiss();
            }
          }).show();
        }
      }
    };

    // A broadcaster with same-area guest info skips the lookup and runs the success consumer
    // synchronously on the calling thread with a null server. No Rx pipeline catches its
    // exceptions there, so they are passed to the error consumer by hand, which may itself call
    // pullStream again on this thread.
    if (broadcaster) {
      GuestStreamInfo info = roomHolder.getGuestStreamInfo();
      if (info != null && info.isSameArea()) {
        try {
          success.accept(null);
        } catch (Exception e) {
          try {
            error.accept(e);
          } catch (Exception e1) {
            if (AppConfig.logEnabled) {
              e1.printStackTrace();
            }
          }
        }
      } else {
        subscribeStream(ApiClient.getLbApi().getBroadcasterPullInfo(userStore.getUserId(), roomHolder.getRoom().getRoomId()), success, error);
      }
    } else {
      // Watchers look up a server only until one has been cached as backup.
      if (roomHolder.getBackupStreamServer() == null) {
        subscribeStream(ApiClient.getLbApi().getViewerPullInfo(userStore.getUserId(), roomHolder.getRoom().getRoomId()), success, error);
      } else {
        subscribeStream(Observable.just(roomHolder.getBackupStreamServer()), success, error);
      }
    }
  }

  /**
   * Resolves a push server, fills the shared HeaderStore and LiveConfig URL, then starts capture.
   * Unlike pullStream, the retry flag matters here: for a broadcaster it forces a fresh server
   * lookup.
   */
  public void pushStream(final boolean retry) {
    Consumer<StreamServerResponse> success = new Consumer<StreamServerResponse>() {
      @Override
      public void accept(StreamServerResponse server) throws Exception {
        pushRetries = 3;
        UserStatus status = roomHolder.getUserStatus();
        // Without both keys no push is attempted; the live-ended view is shown instead. The retry
        // counter has already been reset above, so this does not consume any attempts.
        if (status.getLiveKey() == null || status.getSessionKey() == null) {
          activity.showEndLiving();
          return; // kill push stream
        }

        String url;
        HeaderStore store;

        Room room = getRoom();
        store = HeaderStore.getInstance();
        // HeaderStore is a shared singleton, so headers are cleared before each fill; otherwise a
        // Dynamic-routing value from an earlier server would remain when the new one has none,
        // since that header is written only when non-empty.
        store.headers().clear();

        if (server != null) {
          // Remembered so a later non-retry push by a broadcaster reuses this server without a
          // lookup.
          roomHolder.setMainStreamServer(server);
          if (server.getIpRoute() != null && !"".equals(server.getIpRoute())) {
            store.put("Dynamic-routing", server.getIpRoute());
          }

          // The push URL always ends with the room owner's user id, unlike the pull URL, which may
          // use the current guest's id.
          url = String.format("http://%s/%s/%s.flv",
              server.getIp(), room.getRoomId(), room.getUser().getUserId());
        } else {
          GuestStreamInfo info = roomHolder.getGuestStreamInfo();
          if (info.getSsParam() != null && !"".equals(info.getSsParam())) {
            store.put("Dynamic-routing", info.getSsParam());
          }
          url = String.format("http://%s/%s/%s.flv",
              info.getSsIp(), room.getRoomId(), room.getUser().getUserId());
        }

        // Example: broadcaster "42" in room "42" uses the status live key; broadcaster "7" in room
        // "42" (isSelfGuest) or a non-broadcaster uses the room's live key. The session key always
        // comes from the user status.
        store.setKeys((isBroadcaster() && !isSelfGuest()) ? status.getLiveKey() : room.getLiveKey(), status.getSessionKey());
        store.put("request-id", AccountManager.getInstance().getUserId());
        store.put("device-id", DeviceInfo.getAndroidId());
        store.put("message-id", UUID.randomUUID().toString());
        // Example: width 720 and height 1280 give "720x1280"; frame rate, bitrate and key-frame
        // interval are sent as decimal strings.
        store.put("screen", String.format("%dx%d", LiveConfig.getWidth(), LiveConfig.getHeight()));
        store.put("frame-rate", String.valueOf(LiveConfig.getFps()));
        store.put("bit-rate", String.valueOf(LiveConfig.getVideoBitrate()));
        store.put("gop", String.valueOf(LiveConfig.getKeyFrameInterval()));
        // Round number and sequence come from the room; the segment is always "0" here.
        store.put("public", room.getType() == Room.ROOM_TYPE_PUBLIC ? "true" : "false");
        store.put("round-id", room.getRroundNo());
        store.put("round-sequence", room.getRroundSeq());
        store.put("round-segment", "0");

        // Guest sessions add two extra headers on top of the common set.
        if (hasGuestInfo()) {
          store.put("operation-type", "guestlive");
          store.put("device-type", "phone");
        }

        // URL and headers are all in place before startCapture is called.
        LiveConfig.setUrl(url);
        activity.startCapture();
        if (BuildConfig.BUILD_TYPE.equals("sdk")) {
          if (isBroadcaster()) {
            XQLiveSDK.getBroadcastCallback()
                .onResult(XQLiveSDK.buildResult(1, 1, "OK"));
          } else {
            XQLiveSDK.getWatchCallback()
                .onResult(XQLiveSDK.buildResult(2, 1, "OK"));
          }
        }
      }
    };
    Consumer<Throwable> error = new Consumer<Throwable>() {
      @Override
      public void accept(Throwable throwable) throws Exception {
        // Messages are logged only when logging is enabled and the throwable has a message.
        if (throwable.getMessage() != null && AppConfig.logEnabled) {
          Log.d(TAG, throwable.getMessage());
        }
        pushRetries--;
        if (pushRetries > 0) {
          pushStream(retry);
        } else {
          // Same dialog rules as pullStream, reporting "push_failed" on cancel and not resetting
          // the counter on OK.
          new AlertDialog.Builder(activity).setTitle(R.string.error)
              .setMessage(R.string.error_push_retry).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              notifyRefresh("push_failed");
              activity.finish();
            }
          }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              // start push again
              if (getRoom() != null) {
                pushStream(retry);
              }
              dialog.dismiss();
            }
          }).show();
        }
      }
    };

    // A broadcaster reuses the cached main server unless retry is requested or none is cached yet.
    if (broadcaster) {
      if (retry || roomHolder.getMainStreamServer() == null) {
        subscribeStream(ApiClient.getLbApi().getBroadcasterPushInfo(userStore.getUserId(), roomHolder.getRoom().getRoomId()), success, error);
      } else {
        subscribeStream(Observable.just(roomHolder.getMainStreamServer()), success, error);
      }
    } else {
      // A non-broadcaster pushes only as a guest; with same-area guest info the success consumer
      // runs synchronously with a null server, with exceptions passed to the error consumer by
      // hand as in pullStream.
      GuestStreamInfo info = roomHolder.getGuestStreamInfo();
      if (info != null && info.isSameArea()) {
        try {
          success.accept(null);
        } catch (Exception e) {
          try {
            error.accept(e);
          } catch (Exception e1) {
            if (AppConfig.logEnabled) {
              e1.printStackTrace();
            }
          }
        }
      } else {
        subscribeStream(ApiClient.getLbApi().getViewerPushInfo(userStore.getUserId(), roomHolder.getRoom().getRoomId()), success, error);
      }

    }
  }

  /**
   * Sends the invite request and ignores its result.
   */
  public void inviteFriends(List<Friend> friends) {
    liveApi.invite(getRoom().getRoomId(), userStore.getUserId(), InviteFriendsRequest.generateRequest(friends))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe();
  }

  /**
   * With props set, the comment goes through the props API tagged with the cached comment item's
   * pid and nothing is sent if the cache has no such item. Otherwise a JSON payload is published
   * to the room's comment topic. Every Java platform supports UTF-8, so the caught exception does
   * not occur in practice.
   */
  public void sendComment(String message, boolean props) {
    if (props) {
      Item commentItem = PropsCache.getInstance().findItemByType(Item.PROPS_ITEM_TYPE_COMMENT);
      if (commentItem != null) {
        CommentRequest comment = new CommentRequest();
        comment.comment = message;
        comment.uid = userStore.getUserId();
        comment.roundNo = roomHolder.getRoom().getRroundNo();
        comment.pid = commentItem.pid;
        ApiClient.getPropsApi().sendComment(comment)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe();
      }
    } else {
      try {
        Gson gson = new Gson();
        String payload = gson.toJson(CommentPlayload.getPlayload(message));
        MqttManager.getInstance().publish(roomHolder.getCommentPath(), payload.getBytes("UTF-8"));
      } catch (UnsupportedEncodingException ignored) {
      }
    }
  }

  /**
   * Sends from the signed-in user to the room owner for the current round, identified only by the
   * item's pid; the observer receives the outcome on the main thread.
   */
  public void sendGift(Item item, int count, CompletableObserver observer) {
    ApiClient.getPropsApi().sendGift(
            new GiftRequest(
                AccountManager.getInstance().getUserId(),
                getRoom().getUser().getUserId(),
                getRoom().getRroundNo(),
                item.getPid()))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer)
        ;
  }

  /**
   * When the props cache has no voice item the observer is never subscribed, so the caller gets no
   * callback at all.
   */
  public void sendVoice(CompletableObserver observer) {
    Item voiceItem = PropsCache.getInstance().findItemByType(Item.PROPS_ITEM_TYPE_VOICE);
    if (voiceItem != null) {
      VoiceRequest voice = new VoiceRequest();
      voice.uid = userStore.getUserId();
      voice.roundNo = roomHolder.getRoom().getRroundNo();
      voice.pid = voiceItem.pid;
      ApiClient.getPropsApi().sendVoice(voice)
          .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
          .subscribe(observer);
    }
  }

  /**
   * The observer is notified on the main thread when the switch request completes or fails.
   */
  public void toggleVoice(boolean enabled, CompletableObserver observer) {
    liveApi.toggleVoice(getRoom().getRoomId(), new VoiceSwitch(enabled))
        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
  }

  /**
   * For each card with a file that is not locked: downsample, re-encode as PNG, XOR with the
   * repeated session key bytes, pass through RC4 keyed with the same bytes, and add it as a "pic"
   * form part. The whole batch, even an empty one, is then sent with the round number and
   * sequence.
   */
  public void uploadPictures() {
    // 异步解决图片的压缩和加密
    Observable.create(new ObservableOnSubscribe<List<MultipartBody.Part>>() {
      @Override
      public void subscribe(ObservableEmitter<List<MultipartBody.Part>> emitter) throws Exception {
        List<MultipartBody.Part> parts = new ArrayList<>();
        // Runs on the io scheduler and reads cardAdapter, so getCardAdapter must have been called
        // before this method.
        for (int i = 0; i < cardAdapter.getCount(); i++) {
          MediaFile file = (MediaFile) cardAdapter.getItem(i);
          // Locked cards are skipped; onComplete below marks cards locked, so a locked card is not
          // sent again.
          if (file.getFile() != null && !file.isLocked()) {
            if (AppConfig.logEnabled) {
              Log.d("DEBUG", String.format("prepare scale : %d", System.nanoTime()));
            }
            Bitmap bitmap = ImageLoader.decodeSampledBitmap(file.getFile(), 640, 0);
            if (bitmap != null) {
              ByteArrayOutputStream out = new ByteArrayOutputStream();
              // re-compress the bitmap
              bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
              if (AppConfig.logEnabled) {
                Log.d("DEBUG", String.format("end scale : %d", System.nanoTime()));
              }
              byte[] result;

              try {
                if (AppConfig.logEnabled) {
                  Log.d("DEBUG", String.format("prepare encrypt step 1 : %d", System.nanoTime()));
                }
                byte[] input = out.toByteArray();
                // The hex session key becomes the byte key used both for the XOR pass and as the
                // RC4 key.
                byte[] key = HexUtil.hexToBytes(roomHolder.getUserStatus().getSessionKey());
                Cipher cipher = Cipher.getInstance("RC4");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "RC4"));
                // t walks the key cyclically. Example with key bytes [k0, k1, k2] and five input
                // bytes: they are XORed with k0, k1, k2, k0, k1, and the buffer is changed in
                // place.
                for (int s = 0, t = 0; s < input.length; s++, t++) {
                  if (t == key.length) {
                    t = 0;
                  }
                  input[s] = (byte) ((input[s] ^ key[t]) & 0xff);
                }
                if (AppConfig.logEnabled) {
                  Log.d("DEBUG", String.format("prepare encrypt step 2 : %d", System.nanoTime()));
                }
                // RC4 is a stream cipher with no padding, so update returns the output for the
                // whole buffer without a doFinal call.
                result = cipher.update(input);
                if (AppConfig.logEnabled) {
                  Log.d("DEBUG", String.format("end encrypt : %d", System.nanoTime()));
                }
              } catch (Exception exception) {
                continue;
              }
              parts.add(MultipartBody.Part.createFormData("pic", file.getFileName(),
                  RequestBody.create(MediaType.parse("image/jpeg"), result)));
            }
          }
        }
        // Emits the collected parts once; the upload below is built from that single list.
        emitter.onNext(parts);
      }
    })
        .flatMapCompletable(new Function<List<MultipartBody.Part>, Completable>() {
          @Override public Completable apply(List<MultipartBody.Part> parts) throws Exception {
            HashMap<String, RequestBody> params = new HashMap<>();
            // Round number and sequence travel as plain-text multipart fields next to the picture
            // parts.
            params.put("roundNo", RequestBody.create(MediaType.parse("text/plain"), getRoom().getRroundNo()));
            params.put("roundSeq", RequestBody.create(MediaType.parse("text/plain"), getRoom().getRroundSeq()));
            if (AppConfig.logEnabled) {
              Log.d("DEBUG", String.format("prepare upload : %d", System.nanoTime()));
            }
            return liveApi.uploadPictures(roomHolder.getRoom().getRoomId(), userStore.getUserId(), parts, params);
          }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new CompletableObserver() {
          @Override
          public void onSubscribe(Disposable d) {

          }

          @Override
          public void onComplete() {
            // Locks every entry in the card adapter, not only the ones that were part of this
            // upload.
            for (int i = 0; i < cardAdapter.getCount(); i++) {
              ((MediaFile) cardAdapter.getItem(i)).setLocked(true);
            }
          }

          @Override
          public void onError(Throwable e) {

          }
        });
  }

  /**
   * Moves the pending-remove selection through the card range from getAddItemIndex to the last
   * item, wrapping at both ends. Example with add index 1 and count 4: index 3 with +1 gives 1,
   * index 1 with -1 gives 3, index 2 with +1 gives 3, and offset 0 keeps the index. If the current
   * index lies below the add index, the selection is reset to the add index whatever the offset.
   * The chosen card becomes the shared current card and is returned.
   */
  public MediaFile switchCard(int offset) {
    int index;
    index = cardAdapter.getPendingRemove();
    if (index >= cardAdapter.getAddItemIndex()) {
      if (offset > 0) {
        // wrap from the last card to the first
        if (index == cardAdapter.getCount() - 1) {
          index = cardAdapter.getAddItemIndex();
        } else {
          index++;
        }
      } else if (offset < 0) {
        if (index == cardAdapter.getAddItemIndex()) {
          index = cardAdapter.getCount() - 1;
        } else {
          index--;
        }
      }
      cardAdapter.setPendingRemove(index);
      roomHolder.setCurrentCard((MediaFile) cardAdapter.getItem(index));
    } else {
      cardAdapter.setPendingRemove(cardAdapter.getAddItemIndex());
      roomHolder.setCurrentCard((MediaFile) cardAdapter.getItem(cardAdapter.getAddItemIndex()));
    }
    return roomHolder.getCurrentCard();
  }

  /**
   * Non-empty names are hex-encoded before sending, the same form dispatchEvent compares incoming
   * picture names in; an empty name is sent unchanged, and an empty name arriving in a TextHolder
   * clears the shown picture. A null name throws.
   */
  public void setPicture(String name) {
    if (!name.isEmpty()) {
      name = HexUtil.encode(name);
    }
    liveApi.setPicture(roomHolder.getRoom().getRoomId(), userStore.getUserId(), new PointRequest(name))
        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe();
  }

  public File getCachedFile() {
    return cachedFile;
  }

  public void setCachedFile(File file) {
    this.cachedFile = file;
  }

  /**
   * RC4 applies the same keystream in both directions, so a cipher in ENCRYPT_MODE with the
   * picture's own key restores the plain bytes. The response is streamed in 8 KiB chunks into
   * "<name>.jpg" in the external cache directory, then cachedFile is updated and the image refresh
   * is posted to the UI thread. Any exception is only logged and leaves cachedFile unchanged.
   */
  private void decryptPicture(Downloader.Response response, Picture picture) {
    try {
      Cipher decryptCipher = Cipher.getInstance("RC4");
      decryptCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexUtil.hexToBytes(picture.getKey()), "RC4"));
      File cacheDir = activity.getExternalCacheDir();
      File cache = new File(cacheDir, picture.getName() + ".jpg");
      // A picture name such as "../x" could resolve outside the cache directory; the check throws
      // into the catch below, so nothing is written and the cached file is not replaced.
      if (!isInsideDirectory(cacheDir, cache)) {
        throw new IOException("Picture name resolves outside the cache directory");
      }
      int read;
      byte[] buffer = new byte[8 * 1024];
      try (FileOutputStream out = new FileOutputStream(cache)) {
        while ((read = response.getInputStream().read(buffer)) > 0) {
          out.write(decryptCipher.update(buffer, 0, read));
        }
      }

      setCachedFile(cache);
      activity.runOnUiThread(new ChangeImageRunnable());
    } catch (Exception e) {
      if (AppConfig.logEnabled) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Compares canonical paths, which resolve ".." segments and symlinks. A separator is appended to
   * the base so "/data/cache-other/x" does not count as inside "/data/cache". Example:
   * "/data/cache/../x.jpg" becomes "/data/x.jpg" and gives false. The directory itself also gives
   * false, and a null directory falls back to the current working directory.
   */
  private static boolean isInsideDirectory(File dir, File file) throws IOException {
    String base = (dir != null ? dir : new File("")).getCanonicalPath();
    String path = file.getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return path.startsWith(prefix);
  }

  /**
   * The result is discarded through an empty observer.
   */
  public void applyAssociationAction(ControlAction action, String roomId) {
    applyAssociationAction(action, roomId, new EmptyCompletableObserver());
  }

  /**
   * Maps each action to its request, with the current room id first and the given id second. With
   * no room or room id, or for any other action value, nothing is sent and the observer is never
   * subscribed.
   */
  public void applyAssociationAction(ControlAction action, String roomId, CompletableObserver observer) {
    if (getRoom() != null && getRoom().getRoomId() != null) {
      Completable request;
      switch (action) {
        case ALLOW:
          request = liveApi.allowAssociation(getRoom().getRoomId(), roomId);
          break;
        case REJECT:
          request = liveApi.rejectAssociation(getRoom().getRoomId(), roomId);
          break;
        case SWITCH:
          request = liveApi.switchAssociation(getRoom().getRoomId(), roomId);
          break;
        case CLOSE:
          request = liveApi.closeAssociation(getRoom().getRoomId(), roomId);
          break;
        default:
          return;
      }
      request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }
  }

  public void switchAssociation(CompletableObserver observer) {
    // Nothing is sent when the shared state has no user; while paused the switch targets the
    // signed-in user's id, otherwise that stored user's id.
    if (roomHolder.getUser() != null) {
      if (roomHolder.isPaused()) {
        applyAssociationAction(ControlAction.SWITCH, userStore.getUserId(), observer);
      } else {
        applyAssociationAction(ControlAction.SWITCH, roomHolder.getUser().getUserId(), observer);
      }
    }
  }

  /**
   * Switch guest by direction
   * @param offset direction
   * @return current guest id or {@code null} if there are no guests
   */
  public String switchGuest(int offset) {
    // Needs non-null guest info; there is no null check on info here.
    GuestInfo info = getRoom().getGuestInfo();
    String currentGuest;

    // With no guests the stored current guest is left as it is and null is returned, which
    // changeGuest treats as nothing to do.
    if (info.getCurrentGuestList().size() < 1) {
      currentGuest = null;
    } else {
      boolean handled = false;
      // Example with guests [a, b, c]: from c, +1 goes to a for a broadcaster and to "0" (the
      // owner slot in the guest adapter and pull URL) for a watcher; from a, -1 goes to c; from b,
      // +1 goes to c. Offset 0 on a matching guest changes nothing.
      if (info.getCurrentGuest() != null) {
        for (int i = 0; i < info.getCurrentGuestList().size(); i++) {
          Guest guest = info.getCurrentGuestList().get(i);
          if (guest.getUid().equals(info.getCurrentGuest())) {
            if (offset > 0) {
              // the last one
              if (i == info.getCurrentGuestList().size() - 1) {
                if (isBroadcaster()) {
                  // the first
                  info.setCurrentGuest(info.getCurrentGuestList().get(0).getUid());
                  handled = true;
                  break;
                } else {
                  info.setCurrentGuest("0");
                  handled = true;
                  break;
                }
              }
            } else if (offset < 0) {
              // the first one
              if (i == 0) {
                // the last
                info.setCurrentGuest(info.getCurrentGuestList().get(info.getCurrentGuestList().size() - 1).getUid());
                handled = true;
                break;
              }
            }
            if (offset > 0) {
              info.setCurrentGuest(info.getCurrentGuestList().get(i + 1).getUid());
            } else if (offset < 0) {
              info.setCurrentGuest(info.getCurrentGuestList().get(i - 1).getUid());
            }
            handled = true;
            break;
          }
        }
      } else {
        // With no current guest, a positive offset picks the first guest and zero or a negative
        // offset picks the last.
        handled = true;
        Guest current;
        if (offset > 0) {
          // the first
          current = info.getCurrentGuestList().get(0);
        } else {
          // the last
          current = info.getCurrentGuestList().get(info.getCurrentGuestList().size() - 1);
        }
        info.setCurrentGuest(current.getUid());
      }
      // Reached when the current id is not in the list, for example "0" after a watcher wrapped
      // forward; the first guest is chosen whatever the direction, so from "0" both +1 and -1 go
      // to a.
      if (!handled) {
        // set the first
        info.setCurrentGuest(info.getCurrentGuestList().get(0).getUid());
      }
      currentGuest = info.getCurrentGuest();
    }
    return currentGuest;
  }

  public void changeGuest(String guest, CompletableObserver observer) {
    // A null guest (from switchGuest with an empty list) sends nothing and never subscribes the
    // observer.
    if (guest != null) {
      liveApi.changeGuest(roomHolder.getRoom().getRoomId(), guest)
          .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }
  }

  public void showGuestState(final boolean show) {
    // Posted to the UI thread because callers include bus and network callbacks on other threads.
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        activity.showGuestState(show);
      }
    });
  }

  /**
   * Runs on whatever thread posts to RxEventBus, so activity UI calls are posted with
   * runOnUiThread. It is synchronized on this object, as showPushError is, so events from both
   * buses are handled one at a time. The instanceof checks run in order and only the first match
   * runs, so a type extending one listed earlier takes the earlier branch.
   */
  private synchronized void dispatchEvent(Object event) {
    if (event instanceof UserMessage) {
      User user = ((UserMessage) event).getUser();
      // User-carrying events are ignored entirely when the user or its id is null.
      if (isValidUser(user)) {
        if (event instanceof RoomEvent) {
          switch (((RoomEvent) event).getEventType()) {
            case EVENT_ENTER_ROOM:
              // Enter and leave adjust the room's viewer count by one, update the viewer list and
              // add a system comment with the user's nickname.
              getRoom().setViewerNumber(getRoom().getViewerNumber() + 1);
              viewerAdapter.addViewer(user);
              commentAdapter.addComment(null, String.format(activity.getString(R.string.living_comment_enter), user.getNickName()));
              break;
            case EVENT_LEAVE_ROOM:
              getRoom().setViewerNumber(getRoom().getViewerNumber() - 1);
              viewerAdapter.removeViewer(user);
              commentAdapter.addComment(null, String.format(activity.getString(R.string.living_comment_leave), user.getNickName()));
              break;
            case EVENT_REJECT_ROOM:
              // A rejection ends the live view for this user.
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  activity.showEndLiving();
                }
              });
              break;
            default:
              break;
          }
        } else if (event instanceof BinaryMessage) {
          BinaryMessage message = (BinaryMessage) event;
          // Every voice message adds a system comment with the sender's nickname before being
          // passed on to the activity.
          commentAdapter.addComment(null, String.format(activity.getString(R.string.living_comment_voice), user.getNickName()));
          if (message.getUser().getUserId().equals(userStore.getUserId())) {
            activity.sendVoice((BinaryMessage) event);
          } else {
            activity.sendVoice((BinaryMessage) event);
          }
        } else if (event instanceof FlaggedNotice) {
          FlaggedNotice notice = (FlaggedNotice) event;
          // Enabled notices are shown as an overlay message; others become ordinary comments under
          // the sender's nickname.
          if (notice.isEnabled()) {
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                activity.showLiveMessage((FlaggedNotice) event);
              }
            });
          } else {
            commentAdapter.addComment(user.getNickName(), notice.getText());
          }
        } else if (event instanceof PresentNotice) {
          PresentNotice presentNotice = (PresentNotice) event;
          switch (presentNotice.getType()) {
            // Only type 2 (marked as gift) is handled, and gifts sent by the signed-in user are
            // not replayed on this screen.
            case 2:
              // gift
              if (!userStore.getUserId().equals(presentNotice.getUserId())) {
                activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    activity.showGift(Gift.createGift(presentNotice));
                  }
                });
              }
              break;
            default:
              break;
          }

        } else if (event instanceof JoinNotice) {
          // Join notices only update the broadcaster's list, where the user is added as a guest.
          if (isBroadcaster()) {
            viewerAdapter.addGuest(user);
          }
        } else if (event instanceof TextUserNotice) {
          // Only a notice whose text equals the signed-in user's id opens the invite prompt.
          // Accepting calls guestAccept and stores the returned guest stream info, which the
          // same-area paths of pullStream and pushStream read, then shows guest state; cancel only
          // closes the dialog.
          if (userStore.getUserId().equals(((TextUserNotice) event).getText())) {
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                new AlertDialog.Builder(activity)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                      @Override public void onClick(DialogInterface dialog, int which) {
                        liveApi.guestAccept(roomHolder.getRoom().getRoomId(), userStore.getUserId())
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<GuestStreamInfo>() {
                              @Override
                              public void accept(GuestStreamInfo info) throws Exception {
                                roomHolder.setGuestStreamInfo(info);
                                showGuestState(true);
                              }
                            });
                        dialog.dismiss();
                      }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                      @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                      }
                    }).setMessage(R.string.living_guest_invite_message).show();
              }
            });
          }
        } else if (event instanceof KickNotice) {
          if (isBroadcaster()) {
          }
          // Replaces the whole viewer list view with the notice's user as speaker.
          viewerAdapter.clearViewers();
          viewerAdapter.setSpeaker(((KickNotice) event).getUser());
        } else if (event instanceof BanNotice) {
          if (isBroadcaster()) {
            // The broadcaster's guest view is opened, and every client logs a guest-start comment.
            showGuestState(true);
          }
          commentAdapter.addComment(null, String.format(activity.getString(R.string.living_comment_guest_start), user.getNickName()));
        } else if (event instanceof MuteNotice) {
          if (isBroadcaster()) {
            // Closes the broadcaster's guest view, clears the speaker and logs a guest-end comment
            // for every client.
            showGuestState(false);
          }
          viewerAdapter.setSpeaker(null);
          commentAdapter.addComment(null, String.format(activity.getString(R.string.living_comment_guest_end), user.getNickName()));
        } else if (event instanceof LeaveNotice) {
          // guest leave
          if (!isBroadcaster() && isGuestMode()) {
            // Among non-broadcasters, only one in guest mode closes its guest view; the speaker is
            // cleared and a comment is added for everyone.
            showGuestState(false);
          }
          viewerAdapter.setSpeaker(null);
          commentAdapter.addComment(null, String.format(activity.getString(R.string.living_comment_guest_end), user.getNickName()));
        } else if (event instanceof UserNotice) {
          // The activity is asked to show an association request from the notice's user.
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              activity.showAssociationRequest(((UserNotice) event).getUser());
            }
          });
        } else if (event instanceof TitleNotice) {
        } else if (event instanceof NameNotice) {
        } else if (event instanceof ContentNotice) {
        }
      }
    } else if (event instanceof EmptyPayload) {
      // Watchers switch to the preview view; broadcasters ignore this event.
      if (!isBroadcaster()) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            activity.showPreview(true);
          }
        });
      }
    } else if (event instanceof EmptyToken) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(activity, R.string.living_break, Toast.LENGTH_SHORT).show();
        }
      });
    } else if (event instanceof EmptyAck) {
      // restart play if stopped
      if (!isBroadcaster()) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            activity.restartPlayerIfStopped();
          }
        });
      }
    } else if (event instanceof FlagWrapper) {
      // Ends the live view for every client, broadcaster or not.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          activity.showEndLiving();
        }
      });
    } else if (event instanceof EmptyMarker) {
      // Watchers re-fetch the picture list and preload each bitmap without decrypting, so a
      // following TextHolder with a new name can find its picture in the stored list.
      if (!isBroadcaster()) {
        // update live pictures
        ApiClient.getKmApi().downloadPictures(getRoom().getRoomId(), getRoom().getRroundNo(), getRoom().getRroundSeq())
            .subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Consumer<List<Picture>>() {
          @Override public void accept(final List<Picture> pictures) throws Exception {
            roomHolder.setPictures(pictures);
            // download is successfully
            for (final Picture picture : pictures) {
              ImageLoader.loadBitmap(activity, picture.getUrl(), null);
            }
          }
        });
      }
    } else if (event instanceof TextHolder) {
      if (!isBroadcaster()) {
        String name = ((TextHolder) event).getText();
        // An empty name clears the shown picture. A null name is not treated as empty: it matches
        // no picture and so leads to the EmptyMarker post below.
        if (name != null && name.isEmpty()) {
          setCachedFile(null);
          activity.runOnUiThread(new ChangeImageRunnable());
        } else {
          List<Picture> pictures = roomHolder.getPictures();
          boolean cardReceived = false;
          if (pictures != null) {
            // find picture first
            for (final Picture picture : pictures) {
              // Names are compared in hex form, ignoring case, against the name carried by the
              // event.
              if (HexUtil.encode(picture.getName()).equalsIgnoreCase(name)) {
                cardReceived = true;
                // Downloading and decrypting are moved to an io worker because decryptPicture
                // writes a file.
                Schedulers.io().createWorker().schedule(new Runnable() {
                  @Override
                  public void run() {
                    ImageLoader.loadBitmap(activity, picture.getUrl(), new ImageLoader.ImageLoadCallback() {
                      @Override public void onSuccess(Downloader.Response imageResource) {
                        decryptPicture(imageResource, picture);
                      }

                      @Override public void onFailure() {

                      }
                    });
                  }
                });
                break;
              }
            }
          }
          // When the list is absent or holds no matching name, an EmptyMarker is posted, whose
          // branch reloads the picture list.
          if (!cardReceived) {
            RxEventBus.getInstance().post(new EmptyMarker());
          }
        }
      }
    } else if (event instanceof GuestInfoHolder) {
      // Guest info is replaced for every client before deciding whether playback restarts.
      getRoom().setGuestInfo(((GuestInfoHolder) event).getGuestInfo());
      // a guest pushing its own stream keeps it; only watchers reload the pulled source
      if (!isBroadcaster() && !isGuestMode()) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            activity.restartLiving(false);
          }
        });
      }
    } else if (event instanceof AnswerCardEvent) {
      if (!isGuestMode()) {
        // Token and stream key are stored in the shared state before the answer-card dialog is
        // shown; guests skip the event entirely.
        roomHolder.setToken(((AnswerCardEvent) event).getToken());
        roomHolder.setStreamKey(((AnswerCardEvent) event).getStreamKey());
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            activity.showAnswerCardDialog(true);
          }
        });
      }
    } else if (event instanceof EventUtils) {
      // dismiss live dialog
      if (!isGuestMode()) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            activity.dismissAnswerCardDialog();
          }
        });
      }
    } else if (event instanceof ProductHolder) {
      // Guests ignore product recommendations; the EmptySignal branch below hides the product by
      // passing null.
      if (!isGuestMode()) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            activity.showRecommendProduct(((ProductHolder) event).getProduct());
          }
        });
      }
    } else if (event instanceof EmptySignal) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          activity.showRecommendProduct(null);
        }
      });
    }
  }

  /**
   * Only NamedIdEvent is acted on: the stream is stopped, resources are released, and an error
   * dialog shows the id and name, such as "<push error text>(12:timeout)"; OK then shows the
   * live-ended view. Any other event posted on this bus is ignored.
   */
  private synchronized void showPushError(final Object event) {
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (event instanceof NamedIdEvent) {
            activity.stopStream();
            activity.releaseAll();
            new AlertDialog.Builder(activity).setTitle(R.string.error)
                .setMessage(String.format("%s(%d:%s)",
                    activity.getString(R.string.error_push),
                    ((NamedIdEvent) event).getId(),
                    ((NamedIdEvent) event).getName()))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    activity.showEndLiving();
                    dialog.dismiss();
                  }
                }).create().show();
          }
        }
      });
    }
  }

  private boolean isValidUser(User user) {
    // A user without an id counts as invalid, so dispatchEvent drops such user events.
    return user != null && user.getUserId() != null;
  }

  /**
   * Without a room, no LeaveRoomEvent is posted, but the script refresh and the sdk callback still
   * run. The event's flag is true only for a broadcaster who is not isSelfGuest.
   */
  public void notifyRefresh(String message) {
    if (roomHolder.getRoom() != null) {
      EventBus.getInstance()
          .post(new LeaveRoomEvent(isBroadcaster() && !isSelfGuest(), getRoom(), message));
    }
    XQApp.sendJs("javascript:XQLivePlugin.XqEventUtils.sendRefreshEvent(\"\")");
    if (BuildConfig.BUILD_TYPE.equals("sdk")) {
      if (isBroadcaster()) {
        XQLiveSDK.getBroadcastCallback()
            .onResult(XQLiveSDK.buildResult(1, 4, "OK"));
      } else {
        XQLiveSDK.getWatchCallback()
            .onResult(XQLiveSDK.buildResult(2, 4, "OK"));
      }
    }
  }

  /**
   * Posted on the UI thread after cachedFile changes so the activity redraws the picture.
   */
  private class ChangeImageRunnable implements Runnable {
    @Override
    public void run() {
      activity.showBroadImage();
    }
  }
}
