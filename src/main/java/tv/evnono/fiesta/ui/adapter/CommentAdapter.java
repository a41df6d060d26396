/*
 * Holds chat comment lines for a RecyclerView and formats each one as a name and text joined by a
 * colon. addComment is the only writer. It appends a line, cuts the list back once it grows too
 * large, and at most once per second posts an EnabledVolumeState carrying the newest index. The
 * view holder methods read the same list by position.
 */
package tv.evnono.fiesta.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.api.models.EnabledVolumeState;
import tv.evnono.fiesta.res.R;

/**
 * 观众弹幕信息适配器，包含弹幕消息的最小刷新间隔和最大限制
 *
 */
public class CommentAdapter extends RecyclerView.Adapter {

    /**
     * Once the list grows past MAX_COUNT, it is cut back to the newest KEEP_COUNT entries, so its
     * size is 500 right after a trim.
     */
    private static final int MAX_COUNT = 1000;
    private static final int KEEP_COUNT = 500;

    private Context         context;
    private List<String>    comments;
    /**
     * Time in milliseconds of the last posted event. Starting at 0 lets the first comment post.
     */
    private long            lastNotifyTime;

    public CommentAdapter(Context context){
        this.context = context;
        this.comments = new ArrayList<>();
        this.lastNotifyTime = 0L;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindCommentHolder((CommentViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createCommentHolder(parent, viewType);
    }

    public void addComment(String sender, String text){
        String commentLine  = null ;
        // A null sender is replaced by the localized header string. An empty sender is used as
        // given.
        if(sender == null) {
            commentLine = String.format("%s:%s", context.getString(R.string.living_comment_header), text);
        }else{
            commentLine = String.format("%s:%s",sender , text );
        }
        comments.add(commentLine);
        // Example: the 1001st add makes the size 1001, so subList(501, 1001) keeps the newest 500.
        // The list object is replaced rather than cleared in place.
        if(comments.size() > MAX_COUNT){
            // 只保留最新的弹幕
            comments = new ArrayList<>(comments.subList(comments.size() - KEEP_COUNT, comments.size()));
        }
        final  long    currentTime = System.currentTimeMillis();
        // 每秒最多刷新一次弹幕信息
        if((currentTime - lastNotifyTime) > 1000){
            lastNotifyTime = currentTime;
            EventBus.getInstance().post(new EnabledVolumeState(comments.size() - 1));
        }
    }

    public CommentViewHolder createCommentHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_comment, parent, false);
        return new CommentViewHolder(view);
    }

    public void bindCommentHolder(CommentViewHolder holder, int position) {
        holder.setComment(comments.get(position));
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    static class CommentViewHolder extends RecyclerView.ViewHolder {
        TextView    commentText;
        CommentViewHolder(View view) {
            super(view);
            this.commentText = (TextView) view.findViewById(R.id.txt_comment_living);
        }

        public void setComment(String value){
            this.commentText.setText(value);
        }
    }
}
