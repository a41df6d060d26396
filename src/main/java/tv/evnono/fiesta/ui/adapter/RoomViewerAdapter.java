/*
 * Keeps two lists of User plus one speaker. viewers holds what is shown, in display order; guests
 * marks a subset and may also hold users who are no longer viewing. Every mutator goes through
 * change(), which applies the edit on the main thread and then posts a VolumeState on the
 * EventBus. The adapter calls no notify method itself, so the screen updates only through the
 * handler of that event. When viewers gain members, sortGuestsFirst reorders them; removals keep
 * the order. Binding picks each ring colour from speaker and guests and opens a UserInfoDialog on
 * click.
 */
package tv.evnono.fiesta.ui.adapter;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import de.hdodenhof.circleimageview.CircleImageView;

import tv.evnono.fiesta.api.models.VolumeState;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.model.user.User;
import tv.evnono.fiesta.init.ImageLoader;
import tv.evnono.fiesta.res.R;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.ui.dialog.UserInfoDialog;

/**
 * The room's viewers as a row of avatars. Guests (those who asked to join the stream) come first
 * and are ringed; the user speaking as guest is ringed in another colour. Room messages change the
 * list from any thread: the change is made on the main thread and then a VolumeState is posted,
 * on which the room refreshes the list and the viewer count. Tapping an avatar shows that user's
 * profile, with the broadcaster's buttons when this room is one's own broadcast.
 */
public class RoomViewerAdapter extends RecyclerView.Adapter<RoomViewerAdapter.ViewerHolder> {

    /**
     * Used only to choose the dialog type for users other than oneself.
     */
    private final boolean broadcaster;
    private final List<User> viewers = new ArrayList<>();
    private final List<User> guests = new ArrayList<>();
    /**
     * Compared with equals in onBindViewHolder. Only setSpeaker changes it; clearViewers leaves it
     * as it is.
     */
    private User speaker;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public RoomViewerAdapter(boolean broadcaster) {
        this.broadcaster = broadcaster;
    }

    /**
     * Runs the edit inline when already on the main looper and otherwise posts it to the main
     * handler, so the lists change only on the main thread. Either way the VolumeState follows the
     * edit and carries viewers.size() minus one: 5 viewers post 4, and 0 viewers post -1.
     */
    private void change(final Runnable change) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                change.run();
                EventBus.getInstance().post(new VolumeState(false, viewers.size() - 1));
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            handler.post(run);
        }
    }

    public void setViewers(final List<User> users) {
        change(new Runnable() {
            @Override
            public void run() {
                // A null list just empties viewers. Null users, users without an id and duplicates
                // by equals are skipped, and guests is left untouched.
                viewers.clear();
                if (users != null) {
                    for (User user : users) {
                        if (user != null && user.getUserId() != null && !viewers.contains(user)) {
                            viewers.add(user);
                        }
                    }
                }
                sortGuestsFirst();
            }
        });
    }

    public void addViewer(final User user) {
        change(new Runnable() {
            @Override
            public void run() {
                // A duplicate by equals is ignored, and then no reorder happens.
                if (!viewers.contains(user)) {
                    viewers.add(user);
                    sortGuestsFirst();
                }
            }
        });
    }

    public void removeViewer(final User user) {
        change(new Runnable() {
            @Override
            public void run() {
                // Removal keeps the remaining order, so no sort is needed.
                viewers.remove(user);
                guests.remove(user);
            }
        });
    }

    public void addGuest(final User user) {
        change(new Runnable() {
            @Override
            public void run() {
                // The user becomes a guest even if not yet a viewer, and is also added to viewers
                // so the avatar shows.
                if (!guests.contains(user)) {
                    guests.add(user);
                }
                if (!viewers.contains(user)) {
                    viewers.add(user);
                }
                sortGuestsFirst();
            }
        });
    }

    public void clearViewers() {
        change(new Runnable() {
            @Override
            public void run() {
                // Both lists are emptied, but speaker keeps its value.
                viewers.clear();
                guests.clear();
            }
        });
    }

    public void setSpeaker(final User user) {
        change(new Runnable() {
            @Override
            public void run() {
                speaker = user;
            }
        });
    }

    /**
     * Puts guests first in guests' order, then the rest in their current order. Each guest is
     * taken from viewers by equals, so the viewer's own instance is kept, and guests not among
     * viewers are left out. Example: viewers [A, B, C] and guests [C, X] give [C, A, B].
     */
    private void sortGuestsFirst() {
        List<User> ordered = new ArrayList<>(viewers.size());
        for (User guest : guests) {
            if (viewers.contains(guest)) {
                ordered.add(viewers.get(viewers.indexOf(guest)));
            }
        }
        for (User viewer : viewers) {
            if (!guests.contains(viewer)) {
                ordered.add(viewer);
            }
        }
        viewers.clear();
        viewers.addAll(ordered);
    }

    @Override
    public ViewerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_viewer, parent, false);
        return new ViewerHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewerHolder holder, int position) {
        final User user = viewers.get(position);
        if (user.getAvatar() == null) {
            holder.avatar.setImageResource(R.drawable.placeholder_picture);
        } else {
            ImageLoader.display(holder.itemView.getContext(), user.getAvatar(), holder.avatar);
        }

        int ring;
        // The speaker ring wins over the guest ring, and a speaker without an id never matches.
        if (speaker != null && speaker.getUserId() != null && speaker.equals(user)) {
            ring = R.color.viewer_speaker_ring;
        } else if (guests.contains(user)) {
            ring = R.color.viewer_guest_ring;
        } else {
            ring = R.color.viewer_ring;
        }
        holder.avatar.setBorderColor(holder.itemView.getResources().getColor(ring));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfoDialog.DialogType type;
                // One's own avatar always gets the self dialog; for anyone else the broadcaster
                // flag picks between the other two types.
                if (user.getUserId().equals(AccountManager.getInstance().getUserId())) {
                    type = UserInfoDialog.DialogType.DIALOG_TYPE_SELF;
                } else if (broadcaster) {
                    type = UserInfoDialog.DialogType.DIALOG_TYPE_BROADCASTER;
                } else {
                    type = UserInfoDialog.DialogType.DIALOG_TYPE_VIEWER;
                }
                new UserInfoDialog(v.getContext(), user, type).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return viewers.size();
    }

    static class ViewerHolder extends RecyclerView.ViewHolder {
        CircleImageView avatar;

        ViewerHolder(View view) {
            super(view);
            this.avatar = (CircleImageView) view.findViewById(R.id.avatar_viewer);
        }
    }
}
