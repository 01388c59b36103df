/*
 * Feeds a RecyclerView chat screen from a MediaEntry list that it shares with its caller. It
 * covers seven item kinds: own and other users' messages and files, IoT messages, notices and date
 * dividers. Each entry's type code picks the layout and holder. Binding fills the row and merges
 * it with same-side neighbours from the same user in the same minute, by hiding the repeated time,
 * profile and nickname and shrinking the top margin. addItem appends entries and inserts a divider
 * when the local day changes, but no mutator notifies the view. Binding also reports list-size
 * changes near the top and reaching the bottom through ChatListener, and tapping another user's
 * file opens a camera preview.
 */
package kr.co.dalritec.catseyemanager.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import kr.co.dalritec.catseyemanager.R;
import kr.co.dalritec.catseyemanager.dialog.CameraPreviewDialogFragment;
import kr.co.dalritec.catseyemanager.model.AppPreferences;
import kr.co.dalritec.catseyemanager.model.ChatItemType;
import kr.co.dalritec.catseyemanager.model.DateDividerMessage;
import kr.co.dalritec.catseyemanager.model.IotMessage;
import kr.co.dalritec.catseyemanager.model.MediaEntry;
import kr.co.dalritec.catseyemanager.model.MyFileMessage;
import kr.co.dalritec.catseyemanager.model.MyMessage;
import kr.co.dalritec.catseyemanager.model.NoticeMessage;
import kr.co.dalritec.catseyemanager.model.OtherFileMessage;
import kr.co.dalritec.catseyemanager.model.OtherMessage;
import kr.co.dalritec.catseyemanager.utils.DensityUtils;
import kr.co.dalritec.catseyemanager.utils.PacketParser;
import kr.co.dalritec.catseyemanager.widget.MotionJpegView;

/**
 * 단체 채팅 어댑터
 */
public class ChatAdapter extends RecyclerView.Adapter {
    /**
     * Used for resources and dp conversion. It is cast to Activity in the constructor, so it must
     * be one. It is also cast to AppCompatActivity when a file preview opens, but that cast sits
     * inside a try, so a plain Activity only makes the preview fail with a printed stack trace.
     */
    private Context context;

    /**
     * The caller's list itself, stored without copying, so changes made here and changes made by
     * the caller both reach the same rows. Adapter positions are plain indexes into it, dividers
     * included.
     */
    private ArrayList<MediaEntry> items;

    /**
     * Used as pixels by bind: text bubbles get at most 0.7 of it and media views get half of it.
     * It comes from AppPreferences at construction and can be replaced through setScreenWidth.
     */
    private int screenWidth;

    /**
     * Optional. Every call site checks it for null, and the row click handlers read it when the
     * tap happens, so a listener set after rows exist still takes effect.
     */
    private ChatListener listener;

    /**
     * 채팅 화면 이벤트 리스너
     */
    public interface ChatListener {
        /**
         * Called when any row other than a date divider is tapped. The handler is attached to the
         * row's root view in onCreateViewHolder.
         */
        void onItemClick();
        /**
         * Called from the tail of onBindViewHolder with the bound position, when a near-top bind
         * sees a changed list size and the sizeReported toggle allows it. The trace there shows
         * which bind fires.
         */
        void onItemsChanged(int position);
        /**
         * Called while binding another user's file that has no thumbnail, with the id and text
         * parsed from that item's contents.
         */
        void onCameraInfoLoaded(PacketParser.IdText idText);
        /**
         * Called only when the value changes: true when the last position is bound while atBottom
         * was false, and false when another position outside the near-top range is bound while it
         * was true.
         */
        void onBottomStateChanged(boolean atBottom);
    }

    /**
     * Records the screen size in the constructor and supplies the initial screenWidth.
     */
    AppPreferences screenInfo;

    /**
     * Starts true and is changed only by binds outside the near-top range. It is public, so
     * outside code can read or reset it, and a reset changes whether the next transition is
     * reported.
     */
    public boolean atBottom;
    /**
     * Passed to the preview dialog under the key GID.
     */
    private int groupId;
    /**
     * Handed to every CameraPreviewDialogFragment opened from a file row.
     */
    private CameraPreviewDialogFragment.OnViewerClickListener mjpegListener;
    /**
     * Text size in dip, applied to content text once when a holder is created, not on each bind.
     * File rows and divider rows don't use it.
     */
    private int textSize;
    /**
     * List size at the last onItemsChanged report. It starts at 0, so the first near-top bind of a
     * non-empty list sees a change.
     */
    private int lastItemCount;
    /**
     * Toggle paired with lastItemCount. The end of onBindViewHolder traces how the two work
     * together.
     */
    private boolean sizeReported;

    /**
     * Top margin for a row that starts a group or stands alone. smallMarginDp is the top margin
     * for a row that continues a group. Both are converted through DensityUtils.dpToPx before use.
     */
    private final int largeMarginDp = 10;
    private final int smallMarginDp = 3;
    /**
     * Bubble max width as a share of screenWidth: a width of 1080 gives (int)(1080 * 0.7) = 756.
     * halfWidthRatio sets the media width, which is 540 on the same screen.
     */
    private final float maxWidthRatio = 0.7f;
    private final float halfWidthRatio = 0.5f;

    /**
     * Time of the last accepted file tap, in milliseconds. One field serves every row, so a tap on
     * any file row within 500 ms of the last accepted tap is ignored.
     */
    private long lastClickTime;

    /**
     * One DateHelper shared by the constructor, formatTime and formatDate. Each use sets its epoch
     * first, because the previous call leaves it at some other time.
     */
    private DateHelper timeFormatter;
    /**
     * Added to uts in addItem before dividing by 86400, to get a local day index.
     */
    int utcOffsetSeconds;


    public ChatAdapter(Context context, ArrayList<MediaEntry> input, int groupId,
                       CameraPreviewDialogFragment.OnViewerClickListener mjpegListener, int textSize) {
        // Built first, because the screen width read at the end of the constructor comes from it.
        screenInfo = new AppPreferences(context);

        this.items = input;
        this.context = context;
        this.groupId = groupId;
        this.mjpegListener = mjpegListener;
        this.textSize = textSize;
        this.atBottom = true;
        this.timeFormatter = new DateHelper(context);

        // Reads the hour that the formatter reports for epoch second 0 and turns it into seconds.
        // For example, an hour of 9 gives 9 * 3600 = 32400.
        timeFormatter.setEpochSeconds(0);
        utcOffsetSeconds = timeFormatter.getHour24() * 60 * 60;

        // Casts the context to Activity. Any other Context throws ClassCastException here, before
        // the adapter is usable.
        screenInfo.saveScreenSize((Activity) context);
        screenWidth = screenInfo.getScreenWidth();
    }

    /**
     * Can be called at any time. Rows created earlier use the new listener, because it is read
     * when each event happens.
     */
    public void setListener(ChatListener listener) {
        this.listener = listener;
    }

    /**
     * viewType is the view type given by onCreateViewHolder, not an adapter position.
     */
    private static class BaseViewHolder extends RecyclerView.ViewHolder {
        int viewType;
        BaseViewHolder(int viewType, View itemView) {
            super(itemView);
            this.viewType = viewType;
        }
    }

    /**
     * 다른 사람 메시지
     */
    private static final class OtherMessageViewHolder extends BaseViewHolder {
        RelativeLayout rootLayout;
        ImageView profileImage;
        TextView nicknameText;
        TextView contentText;
        TextView dateText;
        TextView readCountText;

        /**
         * Finds each child view once by id, so binds reuse the references instead of searching
         * again. The other holders follow the same pattern with their own set of ids.
         */
        OtherMessageViewHolder(int viewType, View itemView) {
            super(viewType, itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.rlRootLayout);
            profileImage = (ImageView) itemView.findViewById(R.id.ivProfile);
            nicknameText = (TextView) itemView.findViewById(R.id.tvNickname);
            contentText = (TextView) itemView.findViewById(R.id.tvContent);
            dateText = (TextView) itemView.findViewById(R.id.tvDate);
            readCountText = (TextView) itemView.findViewById(R.id.tvReadCount);
        }
    }

    /**
     * 나의 메시지
     */
    private static final class MyMessageViewHolder extends BaseViewHolder {
        RelativeLayout rootLayout;
        TextView contentText;
        TextView dateText;
        TextView readCountText;

        MyMessageViewHolder(int viewType, View itemView) {
            super(viewType, itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.rlRootLayout);
            contentText = (TextView) itemView.findViewById(R.id.tvContent);
            dateText = (TextView) itemView.findViewById(R.id.tvDate);
            readCountText = (TextView) itemView.findViewById(R.id.tvReadCount);
        }
    }

    /**
     * 나의 파일 등록
     */
    private static final class MyFileViewHolder extends BaseViewHolder {
        RelativeLayout rootLayout;
        /**
         * The media view is resized on every bind rather than here, because screenWidth can change
         * after the holder exists.
         */
        MotionJpegView mediaView;
        TextView dateText;
        TextView readCountText;

        MyFileViewHolder(int viewType, View itemView) {
            super(viewType, itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.rlRootLayout);
            mediaView = (MotionJpegView) itemView.findViewById(R.id.mjvView);
            dateText = (TextView) itemView.findViewById(R.id.tvDate);
            readCountText = (TextView) itemView.findViewById(R.id.tvReadCount);
        }
    }

    /**
     * 다른 사람의 파일 공유
     */
    private static final class OtherFileViewHolder extends BaseViewHolder {
        RelativeLayout rootLayout;
        ImageView profileImage;
        TextView nicknameText;
        MotionJpegView mediaView;
        TextView dateText;
        TextView readCountText;

        OtherFileViewHolder(int viewType, View itemView) {
            super(viewType, itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.rlRootLayout);
            profileImage = (ImageView) itemView.findViewById(R.id.ivProfile);
            nicknameText = (TextView) itemView.findViewById(R.id.tvNickname);
            mediaView = (MotionJpegView) itemView.findViewById(R.id.mjvView);
            dateText = (TextView) itemView.findViewById(R.id.tvDate);
            readCountText = (TextView) itemView.findViewById(R.id.tvReadCount);
        }
    }

    /**
     * IoT 메시지
     */
    private static final class IotViewHolder extends BaseViewHolder {
        RelativeLayout rootLayout;
        ImageView profileImage;
        TextView nicknameText;
        TextView contentText;
        TextView dateText;
        TextView readCountText;

        IotViewHolder(int viewType, View itemView) {
            super(viewType, itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.rlRootLayout);
            profileImage = (ImageView) itemView.findViewById(R.id.ivProfile);
            nicknameText = (TextView) itemView.findViewById(R.id.tvNickname);
            contentText = (TextView) itemView.findViewById(R.id.tvContent);
            dateText = (TextView) itemView.findViewById(R.id.tvDate);
            readCountText = (TextView) itemView.findViewById(R.id.tvReadCount);
        }
    }

    /**
     * 공지
     */
    private static final class NoticeViewHolder extends BaseViewHolder {
        RelativeLayout rootLayout;
        ImageView profileImage;
        TextView nicknameText;
        TextView contentText;
        TextView dateText;
        TextView readCountText;

        NoticeViewHolder(int viewType, View itemView) {
            super(viewType, itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.rlRootLayout);
            profileImage = (ImageView) itemView.findViewById(R.id.ivProfile);
            nicknameText = (TextView) itemView.findViewById(R.id.tvNickname);
            contentText = (TextView) itemView.findViewById(R.id.tvContent);
            dateText = (TextView) itemView.findViewById(R.id.tvDate);
            readCountText = (TextView) itemView.findViewById(R.id.tvReadCount);
        }
    }

    /**
     * 날짜 구분
     */
    private static final class DateDivisionViewHolder extends BaseViewHolder {
        RelativeLayout rootLayout;
        TextView dateText;

        DateDivisionViewHolder(int viewType, View itemView) {
            super(viewType, itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.rlRootLayout);
            dateText = (TextView) itemView.findViewById(R.id.tvDate);
        }
    }

    /**
     * Inflates the layout for the type code and wraps it in the matching holder. Every row except
     * the date divider forwards taps to ChatListener.onItemClick. Content text size is set here
     * from textSize, for text rows only. A type that no case handles returns null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder vh;

        switch (ChatItemType.fromCode(viewType)) {
            case OTHER_MESSAGE:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chatting_other_message, parent, false);
                v.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (ChatAdapter.this.listener != null) {
                            ChatAdapter.this.listener.onItemClick();
                        }
                    }
                });
                OtherMessageViewHolder otherViewHolder = new OtherMessageViewHolder(viewType, v);
                // Applied once per holder, so a recycled holder keeps this size for every later
                // bind.
                otherViewHolder.contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                vh = otherViewHolder;
                break;

            case MY_MESSAGE:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chatting_my_message, parent, false);
                v.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (ChatAdapter.this.listener != null) {
                            ChatAdapter.this.listener.onItemClick();
                        }
                    }
                });
                MyMessageViewHolder myViewHolder = new MyMessageViewHolder(viewType, v);
                myViewHolder.contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                vh = myViewHolder;
                break;

            case MY_FILE:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chatting_my_file, parent, false);
                v.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (ChatAdapter.this.listener != null) {
                            ChatAdapter.this.listener.onItemClick();
                        }
                    }
                });
                // File rows get no text size here; their media view is sized during bind.
                MyFileViewHolder myFileViewHolder = new MyFileViewHolder(viewType, v);
                vh = myFileViewHolder;
                break;

            case OTHER_FILE:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chatting_other_file, parent, false);
                v.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (ChatAdapter.this.listener != null) {
                            ChatAdapter.this.listener.onItemClick();
                        }
                    }
                });
                OtherFileViewHolder otherFileViewHolder = new OtherFileViewHolder(viewType, v);
                vh = otherFileViewHolder;
                break;

            case IoT:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chatting_iot, parent, false);
                v.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (ChatAdapter.this.listener != null) {
                            ChatAdapter.this.listener.onItemClick();
                        }
                    }
                });
                IotViewHolder iotViewHolder = new IotViewHolder(viewType, v);
                iotViewHolder.contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                vh = iotViewHolder;
                break;

            case NOTICE:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chatting_notice, parent, false);
                v.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (ChatAdapter.this.listener != null) {
                            ChatAdapter.this.listener.onItemClick();
                        }
                    }
                });
                NoticeViewHolder noticeViewHolder = new NoticeViewHolder(viewType, v);
                noticeViewHolder.contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.textSize);
                vh = noticeViewHolder;
                break;

            case DATE_DIVISION:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chatting_date_division, parent, false);
                // Date dividers get no click handler, so tapping one does not reach the listener.
                DateDivisionViewHolder dateViewHolder = new DateDivisionViewHolder(viewType, v);
                vh = dateViewHolder;
                break;

            default:
                vh = null;
                break;
        }

        return vh;
    }

    /**
     * Fills a recycled holder for the entry at position. Each case first resets the row to its
     * standalone form: time, profile and nickname visible, the start bubble and the large margin.
     * This is needed because a recycled holder may still carry a grouped look. Each case then
     * applies grouping from the two neighbours. The tail after the switch reports list-size
     * changes or bottom state.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (ChatItemType.fromCode(getItemViewType(position))) {
            case OTHER_MESSAGE: {
                OtherMessageViewHolder otherViewHolder = (OtherMessageViewHolder) holder;
                final OtherMessage otherMessageItem = (OtherMessage) items.get(position);

                // Set on every bind, because screenWidth may change through setScreenWidth.
                otherViewHolder.contentText.setMaxWidth((int) (screenWidth * maxWidthRatio));

                // readCount is a string. Only the exact text 0 hides it; null or any other text
                // leaves it visible.
                if ("0".equals(otherMessageItem.readCount)) {
                    otherViewHolder.readCountText.setVisibility(View.GONE);
                } else {
                    otherViewHolder.readCountText.setVisibility(View.VISIBLE);
                }

                // 원래 형태 (날짜-프로필-대화-결과)
                otherViewHolder.dateText.setVisibility(View.VISIBLE);
                // Visibility, background and margin are reset on every bind. Without this, a
                // recycled holder would keep the hidden time or continuation bubble of the item it
                // showed last.
                otherViewHolder.profileImage.setVisibility(View.VISIBLE);
                otherViewHolder.nicknameText.setVisibility(View.VISIBLE);
                otherViewHolder.contentText.setBackgroundResource(R.drawable.selector_other_msg);
                // These are the root's own LayoutParams, changed in place. setLayoutParams is
                // still called so the new margin is laid out again.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) otherViewHolder.rootLayout.getLayoutParams();
                layoutParams.topMargin = DensityUtils.dpToPx(context, largeMarginDp);
                otherViewHolder.rootLayout.setLayoutParams(layoutParams);


                // 맨 뒤 아이템이면 다음 메시지가 없다고 가정한다.
                if (position < getItemCount() - 1) {
                    // The next item decides whether this row shows its time. Only other-side kinds
                    // count as a match, so own messages, own files and date dividers never hide
                    // it.
                    MediaEntry furtherItem = items.get(position + 1);
                    // A run joins items from the other side that have equal user ids and fall
                    // in the same minute. Uts 120 and 179 both give minute 2 and join; 179 and
                    // 180 give minutes 2 and 3 and do not. When the next item continues the run,
                    // this item's time is hidden, so only the last item of a run shows it.
                    if ((furtherItem.itemType.getCode() == ChatItemType.OTHER_MESSAGE.getCode() || furtherItem.itemType.getCode() == ChatItemType.OTHER_FILE.getCode() ||
                            furtherItem.itemType.getCode() == ChatItemType.IoT.getCode() || furtherItem.itemType.getCode() == ChatItemType.NOTICE.getCode()) &&
                            furtherItem.userId == otherMessageItem.userId && otherMessageItem.uts / 60 == furtherItem.uts / 60) {
                        otherViewHolder.dateText.setVisibility(View.GONE);
                    }
                }

                // 맨 앞 아이템이면 이전 메시지가 없다고 가정한다.
                if (position > 0) {
                    // The previous item decides whether this row continues a group, using the same
                    // test as above against position - 1. When it holds, the profile becomes
                    // INVISIBLE and still takes up its space, while the nickname becomes GONE and
                    // takes none.
                    MediaEntry nearerItem = items.get(position - 1);
                    if ((nearerItem.itemType.getCode() == ChatItemType.OTHER_MESSAGE.getCode() || nearerItem.itemType.getCode() == ChatItemType.OTHER_FILE.getCode() ||
                            nearerItem.itemType.getCode() == ChatItemType.IoT.getCode() || nearerItem.itemType.getCode() == ChatItemType.NOTICE.getCode()) &&
                            nearerItem.userId == otherMessageItem.userId && otherMessageItem.uts / 60 == nearerItem.uts / 60) {
                        otherViewHolder.profileImage.setVisibility(View.INVISIBLE);
                        otherViewHolder.nicknameText.setVisibility(View.GONE);
                        otherViewHolder.contentText.setBackgroundResource(R.drawable.selector_other_msg_cont);
                        layoutParams.topMargin = DensityUtils.dpToPx(context, smallMarginDp);
                        otherViewHolder.rootLayout.setLayoutParams(layoutParams);
                    }
                }


                // Every text and the image are set on each bind, after the layout state, so
                // nothing from a recycled item remains.
                otherViewHolder.profileImage.setImageResource(otherMessageItem.profileResId);
                otherViewHolder.nicknameText.setText(otherMessageItem.nickname);
                otherViewHolder.contentText.setText(otherMessageItem.contents);
                otherViewHolder.dateText.setText(formatTime(otherMessageItem.uts));
                otherViewHolder.readCountText.setText(otherMessageItem.readCount);
            }
            break;

            case MY_MESSAGE: {
                MyMessageViewHolder myViewHolder = (MyMessageViewHolder) holder;
                final MyMessage myMessageItem = (MyMessage) items.get(position);

                myViewHolder.contentText.setMaxWidth((int) (screenWidth * maxWidthRatio));

                if ("0".equals(myMessageItem.readCount)) {
                    myViewHolder.readCountText.setVisibility(View.GONE);
                } else {
                    myViewHolder.readCountText.setVisibility(View.VISIBLE);
                }

                // 원래 형태 (대화-날짜-결과)
                myViewHolder.dateText.setVisibility(View.VISIBLE);
                // Own rows have no profile or nickname, so the reset covers only the time, the
                // bubble and the margin.
                myViewHolder.contentText.setBackgroundResource(R.drawable.selector_my_msg);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) myViewHolder.rootLayout.getLayoutParams();
                layoutParams.topMargin = DensityUtils.dpToPx(context, largeMarginDp);
                myViewHolder.rootLayout.setLayoutParams(layoutParams);

                // 맨 뒤 아이템이면 다음 메시지가 없다고 가정한다.
                if (position < getItemCount() - 1) {
                    // Own rows group only with MY_FILE and MY_MESSAGE entries from the same user
                    // id in the same minute. Other-side kinds and dividers break the group.
                    MediaEntry furtherItem = items.get(position + 1);
                    if ((furtherItem.itemType.getCode() == ChatItemType.MY_FILE.getCode() ||
                            furtherItem.itemType.getCode() == ChatItemType.MY_MESSAGE.getCode()) &&
                            furtherItem.userId == myMessageItem.userId && myMessageItem.uts / 60 == furtherItem.uts / 60) {
                        myViewHolder.dateText.setVisibility(View.GONE);
                    }
                }

                // 맨 앞 아이템이면 이전 메시지가 없다고 가정한다.
                if (position > 0) {
                    MediaEntry nearerItem = items.get(position - 1);
                    if ((nearerItem.itemType.getCode() == ChatItemType.MY_FILE.getCode() ||
                            nearerItem.itemType.getCode() == ChatItemType.MY_MESSAGE.getCode()) &&
                            nearerItem.userId == myMessageItem.userId && myMessageItem.uts / 60 == nearerItem.uts / 60) {
                        // Continuation bubble for a row whose previous item belongs to the same
                        // user in the same minute.
                        myViewHolder.contentText.setBackgroundResource(R.drawable.selector_my_msg_cont);
                        layoutParams.topMargin = DensityUtils.dpToPx(context, smallMarginDp);
                        myViewHolder.rootLayout.setLayoutParams(layoutParams);
                    }
                }

                myViewHolder.contentText.setText(myMessageItem.contents);
                myViewHolder.dateText.setText(formatTime(myMessageItem.uts));
                myViewHolder.readCountText.setText(myMessageItem.readCount);
            }
            break;

            case MY_FILE: {
                MyFileViewHolder myFileViewHolder = (MyFileViewHolder) holder;
                final MyFileMessage myFileItem = (MyFileMessage) items.get(position);

                // Media width is half of screenWidth, and the height follows a 1280:720 ratio
                // using integer division. A screen width of 1080 gives 540 wide and 540 * 720 /
                // 1280 = 303 high.
                RelativeLayout.LayoutParams picParams = (RelativeLayout.LayoutParams) myFileViewHolder.mediaView.getLayoutParams();
                picParams.width = (int) (screenWidth * halfWidthRatio);
                picParams.height = picParams.width * 720 / 1280;
                myFileViewHolder.mediaView.setLayoutParams(picParams);

                // 값이 '0'이면 읽음 수를 숨긴다.
                if ("0".equals(myFileItem.readCount)) {
                    myFileViewHolder.readCountText.setVisibility(View.GONE);
                } else {
                    myFileViewHolder.readCountText.setVisibility(View.VISIBLE);
                }

                // 원래 형태 (날짜-사진)
                myFileViewHolder.dateText.setVisibility(View.VISIBLE);
                // Unlike the text rows, this builds a new LayoutParams from the root's current one
                // and installs it. The neighbour check below then edits that same new object.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(myFileViewHolder.rootLayout.getLayoutParams());
                layoutParams.topMargin = DensityUtils.dpToPx(context, largeMarginDp);
                myFileViewHolder.rootLayout.setLayoutParams(layoutParams);

                // 맨 뒤 아이템이면 다음 메시지가 없다고 가정한다.
                if (position < getItemCount() - 1) {
                    MediaEntry furtherItem = items.get(position + 1);
                    if ((furtherItem.itemType.getCode() == ChatItemType.MY_FILE.getCode() ||
                            furtherItem.itemType.getCode() == ChatItemType.MY_MESSAGE.getCode()) &&
                            furtherItem.userId == myFileItem.userId && myFileItem.uts / 60 == furtherItem.uts / 60) {
                        myFileViewHolder.dateText.setVisibility(View.GONE);
                    }
                }

                // 맨 앞 아이템이면 이전 메시지가 없다고 가정한다.
                if (position > 0) {
                    MediaEntry nearerItem = items.get(position - 1);
                    if ((nearerItem.itemType.getCode() == ChatItemType.MY_FILE.getCode() ||
                            nearerItem.itemType.getCode() == ChatItemType.MY_MESSAGE.getCode()) &&
                            nearerItem.userId == myFileItem.userId && myFileItem.uts / 60 == nearerItem.uts / 60) {
                        layoutParams.topMargin = DensityUtils.dpToPx(context, smallMarginDp);
                        myFileViewHolder.rootLayout.setLayoutParams(layoutParams);
                    }
                }

                // Cleared so a recycled holder does not keep another item's image.
                myFileViewHolder.mediaView.setDrawable(null);
                myFileViewHolder.dateText.setText(formatTime(myFileItem.uts));
                myFileViewHolder.readCountText.setText(myFileItem.readCount);
            }
            break;

            case OTHER_FILE: {
                OtherFileViewHolder otherFileViewHolder = (OtherFileViewHolder) holder;
                final OtherFileMessage otherFileItem = (OtherFileMessage) items.get(position);

                RelativeLayout.LayoutParams picParams = (RelativeLayout.LayoutParams) otherFileViewHolder.mediaView.getLayoutParams();
                picParams.width = (int) (screenWidth * halfWidthRatio);
                picParams.height = picParams.width * 720 / 1280;
                otherFileViewHolder.mediaView.setLayoutParams(picParams);

                // 값이 '0'이면 읽음 수를 숨긴다.
                if ("0".equals(otherFileItem.readCount)) {
                    otherFileViewHolder.readCountText.setVisibility(View.GONE);
                } else {
                    otherFileViewHolder.readCountText.setVisibility(View.VISIBLE);
                }

                // 원래 형태 (프로필-날짜-사진)
                otherFileViewHolder.dateText.setVisibility(View.VISIBLE);
                otherFileViewHolder.profileImage.setVisibility(View.VISIBLE);
                otherFileViewHolder.nicknameText.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) otherFileViewHolder.rootLayout.getLayoutParams();
                layoutParams.topMargin = DensityUtils.dpToPx(context, largeMarginDp);
                otherFileViewHolder.rootLayout.setLayoutParams(layoutParams);

                // 맨 뒤 아이템이면 다음 메시지가 없다고 가정한다.
                if (position < getItemCount() - 1) {
                    MediaEntry furtherItem = items.get(position + 1);
                    if ((furtherItem.itemType.getCode() == ChatItemType.OTHER_MESSAGE.getCode() || furtherItem.itemType.getCode() == ChatItemType.OTHER_FILE.getCode() ||
                            furtherItem.itemType.getCode() == ChatItemType.IoT.getCode() || furtherItem.itemType.getCode() == ChatItemType.NOTICE.getCode()) &&
                            furtherItem.userId == otherFileItem.userId && otherFileItem.uts / 60 == furtherItem.uts / 60) {
                        otherFileViewHolder.dateText.setVisibility(View.GONE);
                    }
                }

                // 맨 앞 아이템이면 이전 메시지가 없다고 가정한다.
                if (position > 0) {
                    // Same other-side grouping as OTHER_MESSAGE. File rows have no bubble to swap,
                    // so only the profile, nickname, time and margin change.
                    MediaEntry nearerItem = items.get(position - 1);
                    if ((nearerItem.itemType.getCode() == ChatItemType.OTHER_MESSAGE.getCode() || nearerItem.itemType.getCode() == ChatItemType.OTHER_FILE.getCode() ||
                            nearerItem.itemType.getCode() == ChatItemType.IoT.getCode() || nearerItem.itemType.getCode() == ChatItemType.NOTICE.getCode()) &&
                            nearerItem.userId == otherFileItem.userId && otherFileItem.uts / 60 == nearerItem.uts / 60) {
                        otherFileViewHolder.profileImage.setVisibility(View.INVISIBLE);
                        otherFileViewHolder.nicknameText.setVisibility(View.GONE);
                        layoutParams.topMargin = DensityUtils.dpToPx(context, smallMarginDp);
                        otherFileViewHolder.rootLayout.setLayoutParams(layoutParams);
                    }
                }

                otherFileViewHolder.profileImage.setImageResource(otherFileItem.profileResId);
                // Cleared before the thumbnail check, so a recycled holder never keeps an earlier
                // item's animation.
                otherFileViewHolder.mediaView.setDrawable(null);
                otherFileViewHolder.dateText.setText(formatTime(otherFileItem.uts));
                otherFileViewHolder.readCountText.setText(otherFileItem.readCount);

                // While a thumbnail animation is attached, it is shown. Otherwise the id and text
                // parsed from contents go to the listener on every such bind, including
                // rebinds of the same item while scrolling.
                if (otherFileItem.thumbnail != null) {
                    otherFileViewHolder.mediaView.setDrawable(otherFileItem.thumbnail);
                } else {
                    if (listener != null) {
                        PacketParser.IdText idText = PacketParser.parseIdText(otherFileItem.contents);
                        listener.onCameraInfoLoaded(idText);
                    }

                    // The black background is set only on this path. A holder that later shows a
                    // thumbnail keeps whatever background it already had.
                    otherFileViewHolder.mediaView.setBackgroundColor(Color.BLACK);
                }

                // A new click listener is attached on every bind and captures this bind's
                // otherFileItem. A recycled holder therefore opens the item it currently shows.
                otherFileViewHolder.mediaView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Debounce example: with lastClickTime at 1000, a tap at 1400 is ignored
                        // because 1500 is not less than 1400. A tap at 1600 passes and becomes the
                        // new lastClickTime. The first tap passes, since the field starts at 0.
                        if (lastClickTime + 500 < System.currentTimeMillis()) {
                            lastClickTime = System.currentTimeMillis();

                            // Contents are parsed again at tap time. The parsed id is sent as FID
                            // and the parsed text as cameraSerial.
                            PacketParser.IdText idText = PacketParser.parseIdText(otherFileItem.contents);

                            Bundle bundle = new Bundle();
                            bundle.putInt("GID", groupId);
                            bundle.putInt("FID", idText.id);
                            // uts is in epoch seconds (it goes to setEpochSeconds and is divided
                            // by 60 for minutes), so UTS is five seconds before the message time.
                            bundle.putInt("UTS", otherFileItem.uts - 5);
                            bundle.putString("cameraSerial", idText.text);

                            try {
                                CameraPreviewDialogFragment cameraPreviewDialogFragment = new CameraPreviewDialogFragment();
                                cameraPreviewDialogFragment.setArguments(bundle);
                                cameraPreviewDialogFragment.setOnViewerClickListener(mjpegListener);
                                // Shown through the support fragment manager of the context, cast
                                // to AppCompatActivity, under the tag mjpg_dialog.
                                cameraPreviewDialogFragment.show(((AppCompatActivity)context).getSupportFragmentManager(), "mjpg_dialog");
                            } catch (RuntimeException e) {
                                // Any RuntimeException from the cast or from showing the dialog is
                                // printed and swallowed. lastClickTime has already moved, so taps
                                // in the next 500 ms are still ignored.
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
            break;

            case IoT: {
                IotViewHolder iotViewHolder = (IotViewHolder) holder;
                final IotMessage iotMessageItem = (IotMessage) items.get(position);

                iotViewHolder.contentText.setMaxWidth((int) (screenWidth * maxWidthRatio));

                if ("0".equals(iotMessageItem.readCount)) {
                    iotViewHolder.readCountText.setVisibility(View.GONE);
                } else {
                    iotViewHolder.readCountText.setVisibility(View.VISIBLE);
                }

                // 원래 형태 (날짜-프로필-대화-결과)
                iotViewHolder.dateText.setVisibility(View.VISIBLE);
                iotViewHolder.profileImage.setVisibility(View.VISIBLE);
                iotViewHolder.nicknameText.setVisibility(View.VISIBLE);
                iotViewHolder.contentText.setBackgroundResource(R.drawable.selector_other_msg);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iotViewHolder.rootLayout.getLayoutParams();
                layoutParams.topMargin = DensityUtils.dpToPx(context, largeMarginDp);
                iotViewHolder.rootLayout.setLayoutParams(layoutParams);

                // 맨 뒤 아이템이면 다음 메시지가 없다고 가정한다.
                if (position < getItemCount() - 1) {
                    MediaEntry furtherItem = items.get(position + 1);
                    if ((furtherItem.itemType.getCode() == ChatItemType.OTHER_MESSAGE.getCode() || furtherItem.itemType.getCode() == ChatItemType.OTHER_FILE.getCode() ||
                            furtherItem.itemType.getCode() == ChatItemType.IoT.getCode() || furtherItem.itemType.getCode() == ChatItemType.NOTICE.getCode()) &&
                            furtherItem.userId == iotMessageItem.userId && iotMessageItem.uts / 60 == furtherItem.uts / 60) {
                        iotViewHolder.dateText.setVisibility(View.GONE);
                    }
                }

                // 맨 앞 아이템이면 이전 메시지가 없다고 가정한다.
                if (position > 0) {
                    MediaEntry nearerItem = items.get(position - 1);
                    if ((nearerItem.itemType.getCode() == ChatItemType.OTHER_MESSAGE.getCode() || nearerItem.itemType.getCode() == ChatItemType.OTHER_FILE.getCode() ||
                            nearerItem.itemType.getCode() == ChatItemType.IoT.getCode() || nearerItem.itemType.getCode() == ChatItemType.NOTICE.getCode()) &&
                            nearerItem.userId == iotMessageItem.userId && iotMessageItem.uts / 60 == nearerItem.uts / 60) {
                        iotViewHolder.profileImage.setVisibility(View.INVISIBLE);
                        iotViewHolder.nicknameText.setVisibility(View.GONE);
                        iotViewHolder.contentText.setBackgroundResource(R.drawable.selector_other_msg_cont);
                        layoutParams.topMargin = DensityUtils.dpToPx(context, smallMarginDp);
                        iotViewHolder.rootLayout.setLayoutParams(layoutParams);
                    }
                }

                iotViewHolder.profileImage.setImageResource(iotMessageItem.profileResId);
                iotViewHolder.dateText.setText(formatTime(iotMessageItem.uts));
                iotViewHolder.readCountText.setText(iotMessageItem.readCount);

                // IoT contents are parsed with PacketParser, and only the parsed message is shown.
                // When parsing yields null the text is cleared, so a recycled holder shows no
                // stale content.
                PacketParser.IotMessage msg = PacketParser.parseIotMessage(context, iotMessageItem.contents);
                if (msg != null) {
                    iotViewHolder.contentText.setText(msg.message);
                } else {
                    iotViewHolder.contentText.setText("");
                }
            }
            break;

            case NOTICE: {
                NoticeViewHolder noticeViewHolder = (NoticeViewHolder) holder;
                final NoticeMessage noticeMessageItem = (NoticeMessage) items.get(position);

                noticeViewHolder.contentText.setMaxWidth((int) (screenWidth * maxWidthRatio));

                if ("0".equals(noticeMessageItem.readCount)) {
                    noticeViewHolder.readCountText.setVisibility(View.GONE);
                } else {
                    noticeViewHolder.readCountText.setVisibility(View.VISIBLE);
                }

                // 원래 형태 (날짜-프로필-대화-결과)
                noticeViewHolder.dateText.setVisibility(View.VISIBLE);
                noticeViewHolder.profileImage.setVisibility(View.VISIBLE);
                noticeViewHolder.nicknameText.setVisibility(View.VISIBLE);
                noticeViewHolder.contentText.setBackgroundResource(R.drawable.selector_other_msg);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) noticeViewHolder.rootLayout.getLayoutParams();
                layoutParams.topMargin = DensityUtils.dpToPx(context, largeMarginDp);
                noticeViewHolder.rootLayout.setLayoutParams(layoutParams);

                // 맨 뒤 아이템이면 다음 메시지가 없다고 가정한다.
                if (position < getItemCount() - 1) {
                    MediaEntry furtherItem = items.get(position + 1);
                    if ((furtherItem.itemType.getCode() == ChatItemType.OTHER_MESSAGE.getCode() || furtherItem.itemType.getCode() == ChatItemType.OTHER_FILE.getCode() ||
                            furtherItem.itemType.getCode() == ChatItemType.IoT.getCode() || furtherItem.itemType.getCode() == ChatItemType.NOTICE.getCode()) &&
                            furtherItem.userId == noticeMessageItem.userId && noticeMessageItem.uts / 60 == furtherItem.uts / 60) {
                        noticeViewHolder.dateText.setVisibility(View.GONE);
                    }
                }

                // 맨 앞 아이템이면 이전 메시지가 없다고 가정한다.
                if (position > 0) {
                    MediaEntry nearerItem = items.get(position - 1);
                    if ((nearerItem.itemType.getCode() == ChatItemType.OTHER_MESSAGE.getCode() || nearerItem.itemType.getCode() == ChatItemType.OTHER_FILE.getCode() ||
                            nearerItem.itemType.getCode() == ChatItemType.IoT.getCode() || nearerItem.itemType.getCode() == ChatItemType.NOTICE.getCode()) &&
                            nearerItem.userId == noticeMessageItem.userId && noticeMessageItem.uts / 60 == nearerItem.uts / 60) {
                        noticeViewHolder.profileImage.setVisibility(View.INVISIBLE);
                        noticeViewHolder.nicknameText.setVisibility(View.GONE);
                        noticeViewHolder.contentText.setBackgroundResource(R.drawable.selector_other_msg_cont);
                        layoutParams.topMargin = DensityUtils.dpToPx(context, smallMarginDp);
                        noticeViewHolder.rootLayout.setLayoutParams(layoutParams);
                    }
                }

                noticeViewHolder.profileImage.setImageResource(noticeMessageItem.profileResId);
                noticeViewHolder.dateText.setText(formatTime(noticeMessageItem.uts));
                noticeViewHolder.readCountText.setText(noticeMessageItem.readCount);

                // Notices are parsed as alarm notices, with the same null fallback as IoT rows.
                PacketParser.AlarmNotice msg = PacketParser.parseAlarmNotice(context, noticeMessageItem.contents);
                if (msg != null) {
                    noticeViewHolder.contentText.setText(msg.message);
                } else {
                    noticeViewHolder.contentText.setText("");
                }
            }
            break;

            case DATE_DIVISION: {
                DateDivisionViewHolder dateDivisionViewHolder = (DateDivisionViewHolder) holder;
                final DateDividerMessage dateDivisionItem = (DateDividerMessage) items.get(position);

                // Dividers always use the large margin. The neighbour checks look only one item
                // away and never treat DATE_DIVISION as a match, so a divider between two rows
                // also breaks their grouping.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dateDivisionViewHolder.rootLayout.getLayoutParams());
                layoutParams.topMargin = DensityUtils.dpToPx(context, largeMarginDp);
                dateDivisionViewHolder.rootLayout.setLayoutParams(layoutParams);
                // Shows the day of the divider's uts, which addItem copies from the entry the
                // divider was added for.
                dateDivisionViewHolder.dateText.setText(formatDate(dateDivisionItem.uts));
            }
            break;

            default:
                break;
        }

        // 앞쪽 아이템이면 목록 크기 변경을 알리고, 아니면 맨 아래 도달 여부를 알린다.
        if (position < 10 || position < getItemCount() >> 3) {
            // Near-top means the position is below 10 or below count / 8 (count >> 3). With 200
            // items, positions 0 to 24 qualify; with 40 items, only 0 to 9. With 10 or fewer items
            // every bind takes this branch, so atBottom never changes.
            int size = items.size();
            // Trace starting from lastItemCount 0 and sizeReported false. A near-top bind at size
            // 50 reports and stores 50. After the list grows to 80, the next near-top bind only
            // clears sizeReported, and the bind after that reports with 80. Binds at an unchanged
            // size do nothing.
            if (size != lastItemCount) {
                if (!sizeReported) {
                    sizeReported = true;
                    lastItemCount = size;

                    if (listener != null) {
                        listener.onItemsChanged(position);
                    }
                } else {
                    sizeReported = false;
                }
            }
        } else {
            // Bottom tracking uses the bound position, not the scroll offset. Binding the last row
            // sets atBottom, and binding any other row past the near-top range clears it. The
            // listener hears only changes of the value.
            if (position == getItemCount() - 1) {
                if (!atBottom && listener != null) {
                    listener.onBottomStateChanged(true);
                }
                atBottom = true;
            } else {
                if (atBottom && listener != null) {
                    listener.onBottomStateChanged(false);
                }
                atBottom = false;
            }
        }
    }

    /**
     * Counts every entry, date dividers included.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder decodes this code with ChatItemType.fromCode, and onBindViewHolder
        // casts by it. Each item's itemType must therefore match its class, e.g. OTHER_MESSAGE with
        // OtherMessage, or the cast throws ClassCastException.
        return items.get(position).itemType.getCode();
    }

    /**
     * Returns the raw entry at that index, which may be a divider.
     */
    public MediaEntry getItem(int position) {
        return items.get(position);
    }

    /**
     * 새로운 메시지를 추가한다
     * @param mediaEntry 메시지 아이템
     */
    public void addItem(MediaEntry mediaEntry) {
        // Null is ignored. Otherwise one or two entries are appended, a divider and then the
        // entry, and the caller has to notify the RecyclerView of each inserted position.
        if (mediaEntry == null) {
            return;
        }

        // An empty list always gets a divider first, so the first row shown is a date.
        if (getItemCount() <= 0) {
            //날짜 구분선 삽입
            items.add(new DateDividerMessage(mediaEntry.mid, mediaEntry.uts));
        } else {
            //마지막 메시지 날짜와 새 메시지 날짜 비교.
            int sentDay = (items.get(getItemCount() - 1).uts + utcOffsetSeconds) / (24 * 60 * 60);
            // Day index = (uts + utcOffsetSeconds) / 86400, using integer division. With an offset
            // of 32400, uts 1000000 gives 1032400 / 86400 = 11 and uts 1005000 gives 1037400 /
            // 86400 = 12, so a divider goes between them.
            int receivedDay = (mediaEntry.uts + utcOffsetSeconds) / (24 * 60 * 60);

            // A divider is added only when the day changes and the last item's day index is not
            // negative. The divider takes the new entry's mid and uts, so it shows the new
            // entry's day. The last item may itself be a divider, which carries the same uts as
            // the entry that followed it.
            if (sentDay != receivedDay && sentDay >= 0) {
                //날짜 구분선 삽입
                items.add(new DateDividerMessage(mediaEntry.mid, mediaEntry.uts));
            }
        }

        items.add(mediaEntry);
    }

    /**
     * 기존 메시지를 이전 위치에서 로드한다
     * @param history 메시지 로그
     */
    public void prependItems(ArrayList<MediaEntry> history) {
        // Null is ignored. The history goes in front unchanged: no divider is added between it and
        // the current first entry, and no notify is sent. The caller therefore reports
        // history.size() insertions at position 0.
        if (history == null) {
            return;
        }

        items.addAll(0, history);
    }

    /**
     * 묵은 로그 삭제
     * @param num 삭제할 위치
     */
    public void removeItem(int num) {
        // Removes by index through ArrayList's int overload. Later entries shift down by one, and
        // an out-of-range index throws IndexOutOfBoundsException. Dividers next to the removed
        // entry stay, and the view is not notified.
        items.remove(num);
    }

    /**
     * 메모리 회수 요청 (System.gc 호출)
     */
    public void trimMemory() {
        int size = items.size();
        MediaEntry item;

        for (int i=0; i<size; i++) {
            item = items.get(i);

            switch (item.itemType.ordinal()) {
                case 0: break;
                case 1: break;
                case 2: break;
                case 3: break;
                case 4: break;
                case 5: break;
                case 6: break;
            }
        }

        // System.gc only asks the runtime to collect; it may return without doing so.
        System.gc();
    }

    /**
     * 화면 폭 설정 (파일 메시지 크기)
     * @param screenWidth 화면 폭
     */
    public void setScreenWidth(int screenWidth) {
        // Widths are applied during bind, so every row is rebound through notifyDataSetChanged to
        // pick up the new value.
        this.screenWidth = screenWidth;
        notifyDataSetChanged();
    }

    /**
     * Sets the shared formatter to the timestamp, then picks the anteMeridiem or postMeridiem
     * string. Korean puts the marker before the time, and other languages put it after. If getAmPm
     * returns neither AM nor PM, the marker is empty.
     */
    private String formatTime(int timestamp) {
        timeFormatter.setEpochSeconds(timestamp);
        String sAmPm = "";

        switch (timeFormatter.getAmPm()) {
            case Calendar.AM:
                sAmPm = context.getString(R.string.anteMeridiem);
                break;
            case Calendar.PM:
                sAmPm = context.getString(R.string.postMeridiem);
                break;
            default:
                break;
        }

        if ("ko".equals(Locale.getDefault().getLanguage())) {
            return sAmPm + timeFormatter.formatAs(" hh:mm");
        } else {
            return timeFormatter.formatAs("hh:mm ") + sAmPm;
        }
    }

    /**
     * Follows the same pattern as formatTime, with weekday names from string resources. Korean
     * gives the yyyy-MM-dd date followed by the weekday, and other languages give the weekday
     * followed by the MM/dd/yyyy date. The language is read from the default Locale on each call,
     * so a locale change shows on the next bind.
     */
    private String formatDate(int timestamp) {
        timeFormatter.setEpochSeconds(timestamp);
        String sDay = null;

        switch (timeFormatter.getDayOfWeek()) {
            case Calendar.SUNDAY:
                sDay = context.getString(R.string.sunday);
                break;
            case Calendar.MONDAY:
                sDay = context.getString(R.string.monday);
                break;
            case Calendar.TUESDAY:
                sDay = context.getString(R.string.tuesday);
                break;
            case Calendar.WEDNESDAY:
                sDay = context.getString(R.string.wednesday);
                break;
            case Calendar.THURSDAY:
                sDay = context.getString(R.string.thursday);
                break;
            case Calendar.FRIDAY:
                sDay = context.getString(R.string.friday);
                break;
            case Calendar.SATURDAY:
                sDay = context.getString(R.string.saturday);
                break;
        }

        if ("ko".equals(Locale.getDefault().getLanguage())) {
            return timeFormatter.formatAs("yyyy-MM-dd ") + sDay;
        } else {
            return sDay + timeFormatter.formatAs(", MM/dd/yyyy");
        }
    }
}
