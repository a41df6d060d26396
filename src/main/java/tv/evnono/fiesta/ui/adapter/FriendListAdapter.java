/*
 * Builds a sectioned friend list for a SuperSLim-laid-out RecyclerView, with one header row per
 * run of friends sharing the same first letter and a checkable row per friend. The constructor
 * flattens the account's friends into FriendEntry rows once, computing each row's section start
 * and alternating section manager. View holders write check state back into the bound entry, and
 * getSelectedFriends and clearSelection read or reset that state.
 */
package tv.evnono.fiesta.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.github.promeg.pinyinhelper.Pinyin;
import com.tonicartos.superslim.GridSLM;
import com.tonicartos.superslim.LinearSLM;

import java.util.ArrayList;
import java.util.List;

import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.model.user.Friend;
import de.hdodenhof.circleimageview.CircleImageView;
import tv.evnono.fiesta.init.ImageLoader;

public class FriendListAdapter extends RecyclerView.Adapter {

    private static final int TYPE_NONE = 0;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_FRIEND = 2;

    /**
     * One flattened row, either a section header or a friend; selected keeps the checkbox state
     * per entry, so it survives view recycling.
     */
    private static class FriendEntry {
        public boolean selected = false;
        public boolean header;
        public Friend friend;
        /**
         * 0 or 1, alternating per section; bindFriendViewHolder maps 0 to LinearSLM and 1 to
         * GridSLM.
         */
        public int sectionManager;
        /**
         * Index in entries of the header that starts this row's section, which SuperSLim uses as
         * the section's first position.
         */
        public int sectionPosition;

        public FriendEntry(Friend friend, boolean header, int sectionManager, int sectionPosition) {
            this.header = header;
            this.friend = friend;
            this.sectionManager = sectionManager;
            this.sectionPosition = sectionPosition;
        }
    }

    private final List<FriendEntry> entries = new ArrayList<>();

    /**
     * Sections only merge consecutive friends with the same initial, so the friend list needs to
     * come sorted by it. The comparison is exact, so 'a' and 'A' form separate sections. An empty
     * nickname makes charAt(0) throw.
     */
    public FriendListAdapter() {
        List<Friend> friends = AccountManager.getInstance().getFriends();

        int position = 0;
        int numHeaders = 0;
        char lastHeaderChar = 0;
        int groupNum = -1;

        for (int i = 0; i < friends.size(); i++) {
            Friend friend = friends.get(i);
            char headerChar = friend.getNickname().charAt(0);
            if (Pinyin.isChinese(headerChar)) {
                // Chinese initials are replaced by the first letter of their pinyin, so they group
                // with Latin names under the same letter.
                headerChar = Pinyin.toPinyin(headerChar).charAt(0);
            }
            if (lastHeaderChar != headerChar) {
                lastHeaderChar = headerChar;
                groupNum = (groupNum + 1) % 2;
                // i + numHeaders is where the new header lands in entries. For friends Amy, Alan,
                // Bob: header A at 0, Amy at 1, Alan at 2, then header B at 2 + 1 = 3 and Bob at
                // 4.
                position = i+numHeaders;
                numHeaders++;
                // The header is itself a Friend whose nickname carries the section letter, which
                // bindFriendViewHolder shows as the title.
                entries.add(new FriendEntry(Friend.generateFriendHeader(Character.toString(headerChar)), true, groupNum, position));
            }
            entries.add(new FriendEntry(friend, false, groupNum, position));
        }
    }

    /**
     * Walks every entry; header entries are never checked, because their rows have no checkbox, so
     * only friends are returned.
     */
    public List<Friend> getSelectedFriends(){
        ArrayList<Friend> selected = new ArrayList<>();
        for (FriendEntry entry : entries){
            if (entry.selected){
                selected.add(entry.friend);
            }
        }
        return selected;
    }

    /**
     * Only clears the flags; the adapter is not notified, so visible checkboxes keep their state
     * until they are rebound.
     */
    public void clearSelection(){
        for (FriendEntry entry : entries){
            entry.selected = false;
        }
    }

    public class FriendViewHolder extends RecyclerView.ViewHolder {
        TextView sectionTitle;
        CheckBox checkBox;
        CircleImageView avatar;
        TextView nickname;
        public FriendEntry entry;

        public FriendViewHolder(View itemView) {
            super(itemView);
            sectionTitle = (TextView) itemView.findViewById(R.id.section_friend);

            // Header rows only show the section title
            if (itemView.findViewById(R.id.section_friend) != null) return;

            checkBox = (CheckBox) itemView.findViewById(R.id.check_friend);
            avatar = (CircleImageView) itemView.findViewById(R.id.avatar_friend);
            nickname = (TextView) itemView.findViewById(R.id.nickname_friend);

            // Tapping anywhere on the row toggles the checkbox, which in turn fires the listener
            // below.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });

            checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Writes to whichever entry was bound last; this works because
                    // bindFriendViewHolder assigns holder.entry before calling setChecked.
                    entry.selected = isChecked;
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        return entries.get(position).header ? TYPE_HEADER : TYPE_FRIEND;
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    public FriendViewHolder createFriendViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        if (viewType == TYPE_HEADER) {
            view = inflater.inflate(R.layout.cardview_friend_header, parent, false);
        } else {
            view = inflater.inflate(R.layout.cardview_friend, parent, false);
        }
        return new FriendViewHolder(view);
    }

    /**
     * Assigning holder.entry first matters: setChecked below fires the change listener, which
     * would otherwise store the state into the entry previously bound to this holder.
     */
    public void bindFriendViewHolder(FriendViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        FriendEntry entry = entries.get(position);
        holder.entry = entry;
        Friend friend = holder.entry.friend;

        GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(holder.itemView.getLayoutParams());
        lp.setSlm(LinearSLM.ID);

        if (entries.get(position).header) {
            holder.sectionTitle.setText(friend.getNickname());
        } else {
            ImageLoader.display(context, friend.getAvatar(), holder.avatar);
            holder.nickname.setText(friend.getNickname());
            holder.checkBox.setChecked(entry.selected);
        }

        // Every row of a section gets the same manager and first position, which is how SuperSLim
        // groups rows under their header.
        lp.setSlm(entry.sectionManager == 0 ? LinearSLM.ID : GridSLM.ID);
        lp.setFirstPosition(entry.sectionPosition);

        holder.itemView.setLayoutParams(lp);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createFriendViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFriendViewHolder((FriendViewHolder)holder, position);
    }
}
