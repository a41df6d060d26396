/*
 * Shows a bottom grid of share targets for the current live room and, on tap, assembles a WeChat
 * web-page share that it hands to SocialManager. The target list is cached in a static array that
 * loadShareItems fills when the adapter is created, and both the adapter and the click handler
 * read that same array. The click handler takes the room and the signed-in user from the
 * LiveRoomState and AccountManager singletons, so a room must be loaded before an item is tapped.
 * buildShareTitle and buildShareDesc are public and usable on their own.
 */
package tv.evnono.fiesta.init;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.GridHolder;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.evnono.fiesta.BuildConfig;
import tv.evnono.fiesta.config.AppConfig;
import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.LiveRoomState;
import tv.evnono.fiesta.data.model.live.Room;
import tv.evnono.fiesta.data.model.user.User;
import tv.evnono.fiesta.social.SocialManager;
import tv.evnono.fiesta.social.data.SnsType;
import tv.evnono.fiesta.social.data.share.WechatShareContent;
import tv.evnono.fiesta.social.util.AppUtil;

public class ShareDialog {

    /**
     * Shared by every dialog; stays null until the first ShareGridAdapter is constructed.
     */
    private static ShareItem[] items = null;

    /**
     * Rebuilds while the array is null or holds at most one entry, so an empty result from a
     * device without WeChat is retried on the next dialog; once two entries are cached they are
     * kept.
     */
    private static ShareItem[] loadShareItems(Context context) {
        if (items == null || items.length<=1) {
            List<ShareItem> tmpItems = new ArrayList<>(4);
            // Both entries use SnsType.WECHAT and differ only in label and icon.
            if (AppUtil.isWechatInstalled(context)) {
                tmpItems.add(
                        new ShareItem(
                                SnsType.WECHAT,
                                R.string.social_wechat,
                                R.drawable.wechat
                        )
                );
                tmpItems.add(
                        new ShareItem(
                                SnsType.WECHAT,
                                R.string.social_wechat_timeline,
                                R.drawable.friendster
                        )
                );
            }
            items = tmpItems.toArray(new ShareItem[tmpItems.size()]);
        }
        return items;
    }

    /**
     * Fills the share_title slots with the host nickname, the sharer's nickname (blank for an
     * owner), share_title_ext unless an owner's room already has a title, and a full-width colon
     * plus the room title when the server supplied one. user is read only when isOwner is false.
     */
    public static String buildShareTitle(Context context, Room liveRoom, User user, boolean isOwner) {
        boolean hasTitleInServer = liveRoom.getTitle() != null && !liveRoom.getTitle().isEmpty();
        return String.format(
                context.getString(R.string.share_title),
                liveRoom.getUser().getNickName(),
                isOwner?"":user.getNickName(),
                isOwner&&hasTitleInServer?"":context.getString(R.string.share_title_ext),
                hasTitleInServer?"："+liveRoom.getTitle():""
        );
    }

    /**
     * Owners get the fixed share_desc_own text; anyone else gets share_desc_other formatted with
     * the host nickname, so liveRoom is read only in that case.
     */
    public static String buildShareDesc(Context context, Room liveRoom, boolean isOwner) {
        return isOwner?
                context.getString(R.string.share_desc_own):
                String.format(
                        context.getString(R.string.share_desc_other),
                        liveRoom.getUser().getNickName()
                );
    }

    /**
     * A four-column grid 100dp tall is anchored to the bottom; the plain click listener is empty,
     * so only taps on grid items act.
     */
    public static void showShareDialog(final Context context) {
        DialogPlus
                .newDialog(context)
                .setContentHolder(new GridHolder(4))
                .setContentHeight(DensityUtils.dpToPx(context, 100.0F))
                .setGravity(Gravity.BOTTOM)
                .setAdapter(new ShareGridAdapter(context))
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                    }
                })
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                        if (AppConfig.logEnabled) {
                            Log.d("DialogPlus", "onItemClick() called with: item = [" + item + "], position = [" + position + "]");
                        }
                        // The owner test compares the room host's id with the signed-in account
                        // id, so both the room and its user must be loaded.
                        if (item instanceof ShareDialog.ShareItem) {
                            LiveRoomState liveState = LiveRoomState.getInstance();
                            AccountManager accountManager = AccountManager.getInstance();
                            boolean isOwner = liveState.getRoom().getUser().getUserId().equals(accountManager.getUserId());
                            String title = buildShareTitle(
                                    context,
                                    liveState.getRoom(),
                                    accountManager.getUser(),
                                    isOwner
                            );
                            String desc = buildShareDesc(context, liveState.getRoom(), isOwner);
                            WechatShareContent shareContent = null;
                            // Only the WECHAT case builds content.
                            switch (((ShareDialog.ShareItem) item).snsType) {
                                case QQ:

                                    break;
                                case WEIBO:

                                    break;
                                case WECHAT:
                                    shareContent = new WechatShareContent();
                                    shareContent.setType(WechatShareContent.share_type.WebPage);
                                    //分享的标题
                                    shareContent.setTitle(title);
                                    //缩略图显示
                                    if(liveState.getRoom().getCover()==null){
                                        shareContent.setImage_url(accountManager.getUser().getAvatar());
                                    }else{
                                        shareContent.setImage_url(liveState.getRoom().getCover());
                                    }
                                    shareContent.setDescription(desc);

                                    // The link is an auth URL whose backurl and xqRedirectUrl
                                    // values lead to the landing page; the host prefix, path
                                    // segment, xqfrom and appid all switch on whether the build
                                    // flavor matches the one compared here.
                                    boolean isFiesta = (BuildConfig.FLAVOR.equals("fiesta"));
                                    StringBuilder sb = new StringBuilder("http://");
                                    if (isFiesta) {
                                        sb.append("app");
                                    } else {
                                        sb.append("cch");
                                    }
                                    sb.append(".liveshare.example/sns/wx/auth?backurl=http://");
                                    if (isFiesta) {
                                        sb.append("app");
                                    } else {
                                        sb.append("cch");
                                    }
                                    sb.append(".liveshare.example/sns/wx/loginredirect");
                                    // The extra xqAppId parameter is added only for the one flavor
                                    // named in this check.
                                    if ("rosenmontag".equals(BuildConfig.FLAVOR)) {
                                        sb.append("&xqAppId=cch");
                                    }
                                    // Uri.encode keeps the landing address's own ?, & and # from
                                    // splitting the outer query, and the fixed locale keeps %d
                                    // formatting independent of the device locale. A noType of 1
                                    // picks the project route; any other value, or a missing key
                                    // where optInt yields 0, picks subscriptionProject. A missing
                                    // projectId becomes empty.
                                    sb
                                            .append("&xqRedirectUrl=")
                                            .append(
                                                    Uri.encode(
                                                            //分享落地页地址
                                                            String.format(
                                                                    Locale.CHINA,
                                                                    "http://%s.liveshare.example/%s/#/share/%s?projectId=%s&xqfrom=%d&appid=%s",
                                                                    isFiesta ? "app" : "cch",
                                                                    isFiesta ? "successor" : "cch",
                                                                    liveState.getJson().optInt("noType") == 1 ? "project" : "subscriptionProject",
                                                                    liveState.getJson().optString("projectId", ""),
                                                                    isFiesta ? 1 : 2,
                                                                    isFiesta ? "xq" : "cch"
                                                            )
                                                    )
                                            );
                                    shareContent.setWeb_url(sb.toString());
                                    // The timeline entry is recognised only by its label resource,
                                    // because both entries share SnsType.WECHAT; the chat entry
                                    // leaves the scene unset.
                                    if (((ShareItem) item).labelRes == R.string.social_wechat_timeline) {
                                        // 分享到朋友圈
                                        shareContent.setScene(SendMessageToWX.Req.WXSceneTimeline);
                                    }
                                    break;
                            }
                            SocialManager
                                    .getInstance()
                                    .shareToWechat(
                                            context,
                                            ((ShareDialog.ShareItem) item).snsType,
                                            shareContent
                                    );
                        }
                    }
                })
                .setExpanded(false)
                .setCancelable(true)
                .create()
                .show();
    }

    /**
     * Feeds the static items array to the grid; the constructor fills that array, so getCount and
     * getView rely on construction having run.
     */
    public static class ShareGridAdapter extends BaseAdapter {

        static class ViewHolder {
            TextView labelView;
            ImageView iconView;
        }

        private LayoutInflater inflater;

        public ShareGridAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            loadShareItems(context);
        }

        @Override
        public int getCount() {
            // The array may hold zero entries when WeChat is not installed, which leaves the grid
            // empty.
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return getShareItem(position);
        }

        public ShareItem getShareItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A ViewHolder tagged on each inflated view lets recycled convertViews skip
            // findViewById.
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.grid_item, parent, false);
                holder = new ViewHolder();
                holder.labelView = (TextView) convertView.findViewById(R.id.text_view);
                holder.iconView = (ImageView) convertView.findViewById(R.id.image_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Positions past the cached array leave the view's existing contents unchanged.
            if (position < items.length) {
                ShareItem item = items[position];
                holder.labelView.setText(item.labelRes);
                holder.iconView.setImageResource(item.iconRes);
                holder.iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            return convertView;
        }

    }

    /**
     * One share target: its network type plus the string and drawable resource ids shown in the
     * grid.
     */
    public static class ShareItem {
        public int iconRes;
        public int labelRes;
        public SnsType snsType;

        public ShareItem(SnsType snsType, int labelRes, int iconRes) {
            this.snsType = snsType;
            this.iconRes = iconRes;
            this.labelRes = labelRes;
        }
    }

}
