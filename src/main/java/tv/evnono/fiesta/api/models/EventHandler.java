/*
 * Routes event objects by runtime type to handlers that call the live, props and user APIs and
 * keep the shared LiveRoomState and MqttManager in step. Most handlers send a request on the io
 * scheduler, observe on the main thread and ignore the result. Entering a room stores the room,
 * subscribes its MQTT topics and opens LivingActivity; leaving unsubscribes and clears that state.
 * Two paths post an EnterRoomEvent to the EventBus instead of calling handleEnterRoom directly: a
 * bought ticket re-posts the same event, and an accepted invite posts a new guest event.
 */
package tv.evnono.fiesta.api.models;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException;

import io.reactivex.CompletableObserver;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import tv.evnono.fiesta.XQApp;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.LiveRoomState;
import tv.evnono.fiesta.data.MqttManager;
import tv.evnono.fiesta.data.model.ErrorResponse;
import tv.evnono.fiesta.data.model.live.EnterRoomRequest;
import tv.evnono.fiesta.data.model.live.GuestStreamInfo;
import tv.evnono.fiesta.data.model.live.Room;
import tv.evnono.fiesta.data.model.live.props.GiftRequest;
import tv.evnono.fiesta.data.model.live.props.TicketRequest;
import tv.evnono.fiesta.data.model.user.req.FriendRequest;
import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.BuildConfig;
import tv.evnono.fiesta.network.http.ApiClient;
import tv.evnono.fiesta.receiver.NotificationReceiver;
import tv.evnono.fiesta.ui.activity.LivingActivity;
import tv.evnono.fiesta.init.ShareDialog;

public class EventHandler {
    /**
     * Shared by host and guest entry; for a guest the room passed in is the server's reply to
     * enterRoom, not the room carried by the event.
     */
    private static void openLivingRoom(final EnterRoomEvent event, Room room) {
        Log.d("enterRoom", "");
        // The room is stored before the two MQTT subscriptions because both topic paths are read
        // back from this same LiveRoomState.
        LiveRoomState.getInstance()
                .setRoom(room);

        MqttManager.getInstance()
                .subscribe(LiveRoomState.getInstance().getRoomPath());
        MqttManager.getInstance()
                .subscribe(LiveRoomState.getInstance().getBucketPath());

        Intent intent = new Intent(event.getContext(), LivingActivity.class);
        // Room type extra: 2 for the host, 1 for a guest.
        intent.putExtra("type_room", (event.isHost() ? 2 : 1));
        intent.putExtra("info_room", room);

        // From an activity the screen starts for a result with request code 0. From any other
        // context, such as the application context an accepted invite supplies, Android requires
        // FLAG_ACTIVITY_NEW_TASK and no result comes back.
        if(event.getContext() instanceof Activity) {
            ((Activity) event.getContext()).startActivityForResult(intent, 0);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            event.getContext().startActivity(intent);
        }
    }

    /**
     * The host opens the room at once with no server call. A guest must first be admitted by
     * enterRoom, which takes the room id, the signed-in user id and the mute choices.
     */
    private static void handleEnterRoom(final EnterRoomEvent event) {
        if(event.host) {
            openLivingRoom(event, event.getRoom());
        } else {
            EnterRoomRequest request = new EnterRoomRequest(event.getMuteAudio(), event.getMuteVideo());
            ApiClient.getLiveApi()
                    .enterRoom(event.getRoom().getRoomId(), AccountManager.getInstance().getUserId(), request)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Room>() {
                        @Override
                        public void accept(Room room) throws Exception {
                            openLivingRoom(event, room);
                        }
                    }, new Consumer<Throwable>() {
                        // Only HTTP errors are inspected: the error body is parsed as an
                        // ErrorResponse and its errCode picks the follow-up. Any other error ends
                        // here with no message shown to the user.
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            if (throwable instanceof HttpException) {
                                HttpException httpException = (HttpException) throwable;

                                try {
                                    // A missing body or malformed JSON throws here or on the next
                                    // lines and lands in the empty catch below, so that error is
                                    // dropped.
                                    String errBody = httpException.response().errorBody().string();
                                    ErrorResponse errorResponse = new Gson().fromJson(errBody, ErrorResponse.class);
                                    int code = errorResponse.errCode;

                                    // the room requires a paid ticket
                                    if (code == 1070006) {
                                        // On confirm, the ticket is bought and the same event is
                                        // posted again, so entry is retried after payment. The
                                        // dialog needs an activity: the one in front when the
                                        // event carries the application context.
                                        new AlertDialog.Builder(event.getContext() instanceof Activity ? event.getContext() : XQApp.getCurrentActivity())
                                                .setTitle(R.string.app_name)
                                                .setMessage(String.format("观看该直播需付费%d个星河豆,是否继续观看?", event.getRoom().getTicketPrice()))
                                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        // The ticket request names the viewer, the room
                                                        // owner and the room's round number but no price; a
                                                        // ticket price of 20, for example, appears only in
                                                        // the dialog text through %d.
                                                        ApiClient.getPropsApi()
                                                                .buyTicket(new TicketRequest(AccountManager.getInstance().getUserId(), event.getRoom().getUser().getUserId(), event.getRoom().getRroundNo()))
                                                                .subscribeOn(Schedulers.io())
                                                                .observeOn(AndroidSchedulers.mainThread())
                                                                .subscribe(new CompletableObserver() {
                                                                    @Override
                                                                    public void onSubscribe(Disposable disposable) {

                                                                    }

                                                                    @Override
                                                                    public void onComplete() {
                                                                        // Re-posting the same EnterRoomEvent repeats guest
                                                                        // entry now that the ticket is bought; a failed
                                                                        // purchase reaches the empty onError and nothing
                                                                        // further happens.
                                                                        EventBus.getInstance().post(event);
                                                                    }

                                                                    @Override
                                                                    public void onError(Throwable e) {

                                                                    }
                                                                });
                                                    }
                                                })
                                                .show();
                                    }
                                } catch (Exception e) {

                                }


                            }

                            // In debug builds every error is also printed, including the ticket
                            // case handled above.
                            if (BuildConfig.DEBUG) {
                                throwable.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * Chooses closeRoom with the close reason, or leaveRoom with the user id. Either request is
     * fired without waiting, and the local state below is cleared at once, whatever the server
     * answers.
     */
    private static void handleLeaveRoom(final LeaveRoomEvent event) {
        (event.isCloseRoom() ? ApiClient.getLiveApi().closeRoom(event.getRoom().getRoomId(), event.getCloseReason()): ApiClient.getLiveApi()
                .leaveRoom(event.getRoom().getRoomId(), AccountManager.getInstance().getUserId()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();

        // Drops the room and bucket topics subscribed in openLivingRoom.
        MqttManager.getInstance()
                .unsubscribeRoomAndBucket();

        LiveRoomState liveRoomState = LiveRoomState.getInstance();

        // Resetting every room field returns LiveRoomState to its no-room state, so gift, silent
        // and kick skip their calls and an invite can show its dialog again.
        liveRoomState.setRoom(null);
        liveRoomState.setBackupStreamServer(null);
        liveRoomState.setMainStreamServer(null);
        liveRoomState.setJson(null);
        liveRoomState.setUser(null);
        liveRoomState.setPictures(null);
        liveRoomState.setCurrentCard(null);
        liveRoomState.getAnimators().clear();
    }

    /**
     * Invites the event's user as a guest and stores the returned stream info in LiveRoomState;
     * the room id is read from LiveRoomState, so a room must already have been entered.
     */
    private static void handleGuestInvite(final GuestInviteEvent event) {
        ApiClient.getLiveApi()
                .guestInvite(LiveRoomState.getInstance().getRoom().getRoomId(), event.getUser().getUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<GuestStreamInfo>() {
                    @Override
                    public void accept(GuestStreamInfo guestStreamInfo) throws Exception {
                        LiveRoomState.getInstance()
                                .setGuestStreamInfo(guestStreamInfo);
                    }
                });
    }



    /**
     * Unlike the other room actions, the room and user ids come from the event, not from
     * LiveRoomState.
     */
    private static void handleGuestEnd(final GuestEndEvent event) {
        ApiClient.getLiveApi()
                .guestEnd(event.getRoomId(), event.getUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    /**
     * Sends the event's item, by its pid, as a gift from the signed-in user to the room owner,
     * tagged with the room's round number; with no current room the event is ignored.
     */
    private static void handleGift(final GiftEvent event) {
        Room room = LiveRoomState.getInstance().getRoom();

        if(room != null) {
            ApiClient.getPropsApi()
                    .sendGift(new GiftRequest(AccountManager.getInstance().getUserId(), room.getUser().getUserId(), room.getRroundNo(), event.getItem().getPid()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();
        }
    }

    /**
     * Silences the event's user in the current room; ignored when no room is set.
     */
    private static void handleSilent(final SilentEvent event) {
        Room room = LiveRoomState.getInstance().getRoom();

        if(room != null) {
            ApiClient.getLiveApi()
                    .silent(room.getRoomId(), event.getUser().getUserId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();
        }
    }

    /**
     * Kicks the event's user from the current room; ignored when no room is set.
     */
    private static void handleKick(final KickEvent event) {
        Room room = LiveRoomState.getInstance().getRoom();

        if(room != null) {
            ApiClient.getLiveApi()
                    .kickoff(room.getRoomId(), event.getUser().getUserId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();
        }
    }

    private static void handleFriendAdd(final FriendAddEvent event) {
        String nickname = event.getUser().getNickName();

        // A null nickname is replaced with a fixed default so the friend request always carries a
        // name; an empty string is kept as it is.
        if(nickname == null) {
            nickname =  "星河用户";
        }

        FriendRequest request = new FriendRequest(event.getUser().getUserId(), nickname);
        ApiClient.getUserApi()
                .addFriend(AccountManager.getInstance().getUserId(), request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    /**
     * Removes the event's user from the signed-in user's friends; the result is not observed.
     */
    private static void handleFriendDelete(final FriendDeleteEvent event) {
        ApiClient.getUserApi()
                .deleteFriend(AccountManager.getInstance().getUserId(), event. getUser().getUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    /**
     * Shows a room invite as a system notification when no live activity is in front, or otherwise
     * as a dialog over the current activity.
     */
    private static void handleInvite(final InviteEvent event) {
        Activity currentActivity = XQApp.getCurrentActivity();

        // app not in the foreground: show a notification instead of a dialog
        if(currentActivity == null
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && currentActivity.isDestroyed())
                || !XQApp.isActivityResumed())  {
            Context context = XQApp.getApplication().getApplicationContext();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            builder.setSmallIcon(R.drawable.icon);
            // Ticker and title share the same share-title text; the body uses the share
            // description.
            builder.setTicker(ShareDialog.buildShareTitle(context, event.getRoom(), event.getUser(), false));
            builder.setContentTitle(ShareDialog.buildShareTitle(context, event.getRoom(), event.getUser(), false));
            builder.setContentText(ShareDialog.buildShareDesc(context, event.getRoom(), false));
            builder.setDefaults(Notification.DEFAULT_ALL);

            // InviteEvent is Serializable, which lets it travel in the broadcast intent to
            // NotificationReceiver.
            Intent intent = new Intent(context, NotificationReceiver.class);
            intent.putExtra("key_push_event", event);

            // Request code 0 with FLAG_UPDATE_CURRENT makes every invite share one PendingIntent
            // whose extras the newest invite replaces. The notify call below uses the room id's
            // hash as its id, so a second invite to the same room replaces the first notification.
            builder.setContentIntent(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(event.getRoom().getRoomId().hashCode(), builder.build());
        } else {
            // When a room is already open the invite is dropped without notice; the dialog appears
            // only when the user is in no room.
            Room room = LiveRoomState.getInstance().getRoom();

            if(room == null) {
                String nickname = event.getUser().getNickName();
                if(nickname == null) {
                    nickname = "";
                }

                // The builder, with its text and buttons, is made on the calling thread; observeOn
                // moves only show() to the main thread.
                Observable.just(new AlertDialog.Builder(currentActivity)
                        .setTitle(R.string.app_name)
                        .setMessage(String.format(currentActivity.getString(R.string.message_invite_user_to_room), nickname))
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Accepting enters as a guest with audio and video unmuted and the
                                // application context, so openLivingRoom takes the new-task branch
                                // and a ticket dialog falls back to the current activity.
                                EventBus.getInstance().post(new EnterRoomEvent(false, XQApp.getApplication().getApplicationContext(), event.getRoom(), false, false));
                            }
                        }))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<AlertDialog.Builder>() {
                            @Override
                            public void accept(AlertDialog.Builder builder) throws Exception {
                                builder.show();
                            }
                        });
            }
        }
    }

    /**
     * Runs the handler matching the event's type. Returns whether the event was handled.
     */
    public static boolean dispatch(Object event) {
        // Starts true so that only the final else reports an unknown event. The four UserEvent
        // subclasses each have their own branch, so their order does not change which handler
        // runs.
        boolean handled = true;
        if (event instanceof EnterRoomEvent) {
            handleEnterRoom((EnterRoomEvent) event);
        } else if (event instanceof LeaveRoomEvent) {
            handleLeaveRoom((LeaveRoomEvent) event);
        } else if (event instanceof GuestInviteEvent) {
            handleGuestInvite((GuestInviteEvent) event);
        } else if (event instanceof GuestEndEvent) {
            handleGuestEnd((GuestEndEvent) event);
        } else if (event instanceof GiftEvent) {
            handleGift((GiftEvent) event);
        } else if (event instanceof SilentEvent) {
            handleSilent((SilentEvent) event);
        } else if (event instanceof FriendAddEvent) {
            handleFriendAdd((FriendAddEvent) event);
        } else if (event instanceof FriendDeleteEvent) {
            handleFriendDelete((FriendDeleteEvent) event);
        } else if (event instanceof KickEvent) {
            handleKick((KickEvent) event);
        } else if (event instanceof InviteEvent) {
            handleInvite((InviteEvent) event);
        } else {
            handled = false;
        }

        return handled;
    }
}
