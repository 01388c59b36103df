/*
 * Shows the user's chat rooms as a list, each row with the room title and a preview and date of
 * its newest message. Rooms are built from the group list, first from the JSON stored in
 * AppPreferences when the view is created and later from server replies to onGroupList. Each
 * room's preview comes from ProviderHelper.queryMessages. The add, delete, rename, member-left and
 * message callbacks edit the adapter's rows in place. Every change is announced by posting
 * whatNotify to ChatHandler, which calls notifyDataSetChanged, and pull-to-refresh sends a
 * GROUP_LIST request whose reply also stops the spinner.
 */
package kr.co.dalritec.catseyemanager.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.widget.PullRefreshLayout;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import kr.co.dalritec.catseyemanager.R;
import kr.co.dalritec.catseyemanager.adapter.DateHelper;
import kr.co.dalritec.catseyemanager.dialog.MessageDialog;
import kr.co.dalritec.catseyemanager.model.AppPreferences;
import kr.co.dalritec.catseyemanager.model.ClientRequestType;
import kr.co.dalritec.catseyemanager.model.MessageType;
import kr.co.dalritec.catseyemanager.model.ProviderHelper;
import kr.co.dalritec.catseyemanager.utils.PacketParser;
import kr.co.dalritec.catseyemanager.utils.PacketParser.AlarmNotice;
import kr.co.dalritec.catseyemanager.utils.PacketParser.CodeItem;
import kr.co.dalritec.catseyemanager.utils.PacketParser.EventList;
import kr.co.dalritec.catseyemanager.utils.PacketParser.EventLog;
import kr.co.dalritec.catseyemanager.utils.PacketParser.ExtendedEvent;
import kr.co.dalritec.catseyemanager.utils.PacketParser.IotMessage;
import kr.co.dalritec.catseyemanager.utils.PacketParser.MemberProfile;
import kr.co.dalritec.catseyemanager.utils.PacketParser.NamedItem;
import kr.co.dalritec.catseyemanager.utils.SnackbarUtil;

public class ChatListFragment extends CatsEyeFragment {

	/**
	 * One list row; roomId is the key every adapter lookup compares, and type selects how getView
	 * renders lastMessage.
	 */
	public class ChatItem implements Serializable {
		public int roomId;
        public MessageType type;
		public String title;
		public Bitmap thumbnail;
		public String lastMessage;
		public String lastMessageTime;
        /**
         * Mark for populateRooms' sweep: addOrReplace sets it true, and the sweep resets kept rows
         * to false and removes rows still false.
         */
        public boolean keep;

		/**
		 * Leaves every field at its default; populateRooms fills roomId, title, thumbnail, type,
		 * lastMessage and lastMessageTime before the item reaches the adapter.
		 */
		public ChatItem() {
		}

        public ChatItem(int roomId, MessageType type, String title, Bitmap thumbnail,
                        String lastMessage, String lastMessageTime) {
            this.roomId = roomId;
            this.type = type;
            this.title = title;
            this.thumbnail = thumbnail;
            this.lastMessage = lastMessage;
            this.lastMessageTime = lastMessageTime;
            this.keep = false;
        }

        /**
         * Field-by-field copy, including keep; the thumbnail Bitmap reference is shared, not
         * duplicated.
         */
        public ChatItem(ChatItem from) {
            this.roomId = from.roomId;
            this.type = from.type;
            this.title = from.title;
            this.thumbnail = from.thumbnail;
            this.lastMessage = from.lastMessage;
            this.lastMessageTime = from.lastMessageTime;
            this.keep = from.keep;
        }
    }

    /**
     * Implemented by the hosting activity, which onAttach casts the context to; a row click passes
     * the row's roomId and title to it.
     */
    public interface RoomSelectListener {
        public void onRoomSelected(int roomId, String roomTitle);
    }

    /**
     * Handler() binds to the looper of the thread running this constructor, so every queued notify
     * or stop-refresh message runs on that thread.
     */
    public ChatListFragment() {
        handler = new ChatHandler(this);
    }

    /**
     * Static, and it holds the fragment only weakly, so queued messages do not keep the fragment
     * reachable; messages arriving after it is collected are ignored.
     */
    private static class ChatHandler extends Handler {
        private final WeakReference<ChatListFragment> fragmentRef;

        public ChatHandler(ChatListFragment fragment) {
            fragmentRef = new WeakReference<ChatListFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ChatListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.onHandlerMessage(msg);
            }
        }
    }

    /**
     * Message codes for ChatHandler: 1 refreshes the ListView, 2 stops the pull-to-refresh
     * spinner; onHandlerMessage dispatches on them.
     */
    private final int whatNotify = 1;
    private final int whatStopRefresh = 2;

    AppPreferences session;
    DateHelper dateHelper;

    ListView listView;
	ChatListAdapter adapter;
    RoomSelectListener listener;
    PullRefreshLayout refreshLayout;
    ChatHandler handler;

	/**
	 * Static, so it is shared by all instances; held by populateRooms for its whole rebuild and by
	 * loadRooms while clearing.
	 */
	static final Object lock = new Object();

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			// Besides keeping the listener, the fragment registers itself as the activity's
			// chattingFragment; a context that is not a MainTabActivity implementing
			// RoomSelectListener causes the ClassCastException below.
			listener = (RoomSelectListener) context;
			((MainTabActivity) context).chattingFragment = this;

		} catch (ClassCastException e) {
			throw new ClassCastException(toString() + " must implement OnRequestListener interface");
		}
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The adapter is created here, so the callbacks below that check adapter == null ignore
		// events until this method has run.
		View view = inflater.inflate(R.layout.fragment_chatting, container, false);

		session = new AppPreferences(getContext());
        dateHelper = new DateHelper(getContext());

		listView = (ListView) view.findViewById(R.id.lvChattingList);

		adapter = new ChatListAdapter(getActivity());
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position comes from a click on a shown row, so getItem returns a real item here
                // rather than its out-of-range null.
                listener.onRoomSelected(adapter.getItem(position).roomId, adapter.getItem(position).title);
			}
		});

        refreshLayout = (PullRefreshLayout) view.findViewById(R.id.prlLayout);
        refreshLayout.setRefreshStyle(4);
        refreshLayout.setColor(Color.rgb(0, 0, 0));
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When logged in, the spinner keeps running until the GROUP_LIST reply reaches
                // onGroupList, which posts whatStopRefresh; otherwise it is stopped at once and a
                // network dialog is shown.
                if (app.isLoggedIn()) {
                    app.CatsEyeControl(ClientRequestType.GROUP_LIST, null);
                } else {
                    handler.sendEmptyMessage(whatStopRefresh);
                    new MessageDialog(getActivity(), getString(R.string.alert_check_network_state)).show();
                }
            }
        });

        // Fills the list from the group list stored in the session, so rooms appear before any
        // server reply.
        loadRooms(session.getGroupList());

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Rebuilds the rows from a group list. Each group is turned into a row and marked by
	 * addOrReplace, then rows not marked are swept out. Example: rows [3,5,7] and list [5,9] give
	 * [3,5,7,9] with keep false,true,false,true. The backward sweep resets 9, removes 7, resets 5
	 * and removes 3, leaving [5,9].
	 */
	private void populateRooms(final ArrayList<MemberProfile> list) {

		if (list == null) {
			return;
		}

		// sort by ID
        Collections.sort(list, new Comparator<MemberProfile>() {
            @Override
            public int compare(MemberProfile lhs, MemberProfile rhs) {
                // Ascending groupId; the list is sorted in place, new rooms are appended in this
                // order, and existing rooms keep their row position.
                return (lhs.groupId - rhs.groupId);
            }
        });

        synchronized (lock) {
	        int size = list.size();

	        for (int i = 0; i < size; i++) {
				MemberProfile group = list.get(i);
				// A null entry returns from the whole method, so the sweep and the notify below
				// are skipped for this call.
				if (group == null) {
					return;
				}

				ChatItem room = new ChatItem();
				room.roomId = group.groupId;
				room.title = group.name;
				room.thumbnail = null;

                // Asks for at most one stored message of the group, bounded by Long.MAX_VALUE; the
                // result is read at key 0 as the newest message.
                HashMap<Integer, EventLog> latest = ProviderHelper.queryMessages(getContext(), group.groupId, Long.MAX_VALUE, 1);

                // A room with no stored message gets type NONE and empty strings; the empty
                // lastMessageTime is what onRearMessageBundle checks later to fill the row.
                if (latest == null || latest.size() == 0) {

                    room.type = MessageType.NONE;
                    room.lastMessage = "";
                    room.lastMessageTime = "";

                } else {

                    EventLog item = latest.get(0);
                    room.type = MessageType.fromCode(item.type);
                    // item.uts is read as epoch seconds and item.type as the message type code.
                    // Only the date is shown (yyyy-MM-dd); the time of day is dropped.
                    dateHelper.setEpochSeconds(item.uts);

                    room.lastMessage = item.contents;
                    room.lastMessageTime = dateHelper.formatAs("yyyy-MM-dd");
                }

                // Stores a copy with keep set to true, replacing a row with the same roomId in
                // place or appending a new one.
                adapter.addOrReplace(room);
			}

            // remove unassigned rooms
            for (int i = adapter.getCount() - 1; i >= 0; --i) {
                // The sweep walks from the end so removeAt does not shift the indices of rows not
                // yet visited.
                ChatItem room = adapter.getItem(i);
                if (room.keep) {
                    // Cleared so the next populateRooms must mark this room again for it to
                    // survive.
                    room.keep = false;
                } else {
                    adapter.removeAt(i);
                }
            }

            // Posted rather than called, so notifyDataSetChanged runs on the handler's thread
            // after the lock is released.
            handler.sendEmptyMessage(whatNotify);
        }
	}

	/**
	 * A null parse result empties the list under the lock and notifies through clearItems(true);
	 * an empty list goes to populateRooms, whose sweep also removes every row.
	 */
	private void loadRooms(String json) {

		ArrayList<MemberProfile> list = PacketParser.parseGroupList(getContext(), json);

        if (list == null) {
            synchronized (lock) {
                adapter.clearItems(true);
                return;
            }
        }

        populateRooms(list);
	}

    /**
     * Runs on the handler's thread; codes other than the two below are ignored.
     */
    public void onHandlerMessage(Message msg) {

        switch (msg.what) {

            case whatNotify:
                adapter.notifyDataSetChanged();
                break;

            case whatStopRefresh:
                refreshLayout.setRefreshing(false);
                break;
        }
    }

	@Override
	public void onGroupAdded(MemberProfile group) {
		
		// A new room starts with type NONE and no preview or date; its keep flag stays true until
		// the next populateRooms sweep resets it.
		ChatItem room = new ChatItem(group.groupId, MessageType.NONE, group.name, null, "", "");
		adapter.addOrReplace(room);

        handler.sendEmptyMessage(whatNotify);
	}

	@Override
	public void onGroupDeleted(int roomId) {
		adapter.removeById(roomId);

        handler.sendEmptyMessage(whatNotify);
	}

	@Override
	public void onGroupList(final ArrayList<MemberProfile> list) {

        // The spinner is stopped even before the view exists; with a null adapter the list is
        // dropped, and onCreateView later loads the session's stored list instead.
        handler.sendEmptyMessage(whatStopRefresh);

        if (adapter != null) {
            populateRooms(list);
        }
	}

	/* listener for rename happened */
    @Override
    public void onGroupModified(NamedItem result) {
	    // A null result means the rename failed, so only a snackbar is shown and the rows are left
	    // unchanged.
	    if (result == null) {
            SnackbarUtil.showResourceSnackbar(getContext(), getView(),
                    R.string.notice_failed_to_modify_group_name, Snackbar.LENGTH_LONG);
        } else {
            adapter.setRoomTitle(result.id, result.text);

            handler.sendEmptyMessage(whatNotify);
        }
    }

	/* listener for leaving room */
    @Override
    public void onMemberLeft(CodeItem item) {
		if (item == null) {
			return;
		}

		// Only a leave by the current user removes the room; other members leaving leave the list
		// unchanged.
		int userId = session.getUserId();
		int roomId = item.id;

		if (item.userId == userId) {
            // if I'm the one, remove room from my message rooms
            adapter.removeById(roomId);

            handler.sendEmptyMessage(whatNotify);
		}
	}

    /**
     * Fills only rows that have no date yet (lastMessageTime empty), from the newest stored
     * message; rows already showing a message are left as they are.
     */
    @Override
    public void onRearMessageBundle(int roomId) {
        // adapter is null until onCreateView has run; the stored messages are read there.
        if (roomId <= 0 || adapter == null) {
            return;
        }

        // get latest message of the room
        HashMap<Integer, EventLog> latest = ProviderHelper.queryMessages(getContext(), roomId, Long.MAX_VALUE, 1);

        if (latest == null || latest.isEmpty()) {
            return;
        }

        EventLog item = latest.get(0);

        // check if room is registered
        int i;
        for (i = 0; i < adapter.getCount(); i++) {
            ChatItem room = adapter.getItem(i);
            if (roomId == room.roomId) {

                if ("".equals(room.lastMessageTime)) {
                    // update room's information
                    room.type = MessageType.fromCode(item.type);
                    room.lastMessage = item.contents;

                    dateHelper.setEpochSeconds(item.uts);
                    room.lastMessageTime = dateHelper.formatAs("yyyy-MM-dd");

                    // notify modification of list
                    handler.sendEmptyMessage(whatNotify);
                }

                break;
            }
        }
    }

    /**
     * Unlike onRearMessageBundle, this overwrites the row's preview and date with the newest
     * stored message whatever the row held before.
     */
    @Override
    public void onFrontMessageBundle(EventList messages) {
        // Non-positive room ids are ignored, as are events that arrive before onCreateView has
        // created the adapter.
        if (messages == null || messages.id <= 0 || adapter == null) {
            return;
        }

        HashMap<Integer, EventLog> latest = ProviderHelper.queryMessages(getContext(), messages.id, Long.MAX_VALUE, 1);

        if (latest == null || latest.isEmpty()) {
            return;
        }

        int i;
        for (i = 0; i < adapter.getCount(); i++) {
            ChatItem room = adapter.getItem(i);
            if (messages.id == room.roomId) {
                EventLog item = latest.get(0);
                room.type = MessageType.fromCode(item.type);
                room.lastMessage = item.contents;

                dateHelper.setEpochSeconds(item.uts);
                room.lastMessageTime = dateHelper.formatAs("yyyy-MM-dd");

                // notify modification of list
                handler.sendEmptyMessage(whatNotify);

                break;
            }
        }
    }

    /**
     * Updates the matching row straight from the incoming event, without querying stored messages;
     * events for rooms not in the list are ignored.
     */
    @Override
    public void onMessageEach(ExtendedEvent each) {

		// adapter is null until onCreateView has run; the stored messages are read there.
		if (each == null || adapter == null) {
			return;
		}

        // check if room is registered
        int i;
        for (i = 0; i < adapter.getCount(); i++) {
            ChatItem room = adapter.getItem(i);
            // each.groupId is matched against roomId, contents becomes the preview text, and uts is
            // read as epoch seconds.
            if (each.groupId == room.roomId) {
                room.type = MessageType.fromCode(each.type);
                room.lastMessage = each.contents;
                dateHelper.setEpochSeconds(each.uts);
                room.lastMessageTime = dateHelper.formatAs("yyyy-MM-dd");

                // notify modification of list
                handler.sendEmptyMessage(whatNotify);

                break;
            }
        }
	}

	/**
	 * Owns the row list. Its mutators do not refresh the view themselves, apart from
	 * clearItems(true), so callers post whatNotify after changing rows.
	 */
	private class ChatListAdapter extends BaseAdapter {

		private ArrayList<ChatItem> items;
		private Context context;
		
		public ChatListAdapter(Context _context) {
			this.context = _context;
			this.items = new ArrayList<ChatItem>();
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public ChatItem getItem(int index) {
			// Returns null instead of throwing when the index is out of range.
			ChatItem item = null;
			try {
				item = items.get(index);
			} catch (IndexOutOfBoundsException e) {
			}
			return item;
		}

		@Override
		public long getItemId(int index) {
			// The id is the row position, not the roomId.
			return index;
		}
		
		@SuppressLint("ResourceAsColor") @Override
		public View getView(int index, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view = null;

			// Unlike getItem, this lookup throws on an out-of-range index.
			ChatItem item = items.get(index);

			// Inflated rows keep their views in a ViewHolder tag; the default thumbnail drawable
			// is set only when a row is inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.item_chatting_list_scale, null);
				holder.thumbnail = (ImageView) view.findViewById(R.id.ivLatestJpgImage);
				holder.nameView = (TextView) view.findViewById(R.id.tvGroupName);
				holder.lastMessageView = (TextView) view.findViewById(R.id.tvLatestMessage);
				holder.timeView = (TextView) view.findViewById(R.id.tvLatestMessageTime);
				holder.thumbnail.setImageResource(R.drawable.ic_chatting_list_60dp);        //set default

				view.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
				view = convertView;
			}

			Bitmap thumbnail = item.thumbnail;
			
			// Chooses the preview by type: Person shows the raw text, IoT and Notice parse
			// lastMessage with PacketParser, File shows a fixed string, and other types show
			// nothing.
			switch (item.type) {
	            case Person:
	            	holder.lastMessageView.setText(item.lastMessage);
					holder.lastMessageView.setTextColor(context.getResources().getColor(R.color.bg_chatting_list_sub));
	                break;
	                
	            case IoT:
	            	// A null parse result shows an empty preview.
	            	IotMessage msg = PacketParser.parseIotMessage(getContext(), item.lastMessage);
	            	if (msg != null) {
		            	holder.lastMessageView.setText(msg.message);
		            	holder.lastMessageView.setTextColor(context.getResources().getColor(R.color.bg_chatting_list_sub));
	            	} else {
	            		holder.lastMessageView.setText("");
	            	}
	                break;

				case File:
					holder.lastMessageView.setText(R.string.text_in_message_list_file_type);
					holder.lastMessageView.setTextColor(context.getResources().getColor(R.color.bg_chatting_list_sub));
					break;
	                
	            case Notice:
	            	AlarmNotice notice = PacketParser.parseAlarmNotice(getContext(), item.lastMessage);
	            	if (notice != null) {
						holder.lastMessageView.setTextColor(context.getResources().getColor(R.color.bg_chatting_list_sub));
						holder.lastMessageView.setText(notice.message);
	            	} else {
						holder.lastMessageView.setTextColor(context.getResources().getColor(R.color.bg_chatting_list_sub));
	            		// An unparsable notice falls back to a fixed notice string instead of an
	            		// empty preview.
	            		holder.lastMessageView.setText(R.string.text_in_message_list_notice_type);
	            	}
	                break;
	                
	            default:
	            	holder.lastMessageView.setTextColor(context.getResources().getColor(R.color.bg_chatting_list_sub));
	            	holder.lastMessageView.setText("");
	                break;
        	}


            holder.timeView.setText(item.lastMessageTime);
			holder.timeView.setTextColor(context.getResources().getColor(R.color.bg_chatting_list_date));

			holder.nameView.setText(item.title);
			holder.nameView.setTextColor(context.getResources().getColor(R.color.bg_chatting_list_title));

			return view;
		}
		
		/**
		 * Matches on roomId; the first matching row is replaced by the marked copy and the search
		 * stops there.
		 */
		public void addOrReplace(ChatItem value) {
			ChatItem _value = new ChatItem(value);
            _value.keep = true;

			int size = items.size();
			for (int i = 0; i < size; i++) {
				if (items.get(i).roomId == value.roomId) {
					items.set(i, _value);
					return;
				}
			}
			items.add(_value);
		}
		
		/**
		 * Renames the first row with this roomId and does nothing if none matches; callers post
		 * the notify.
		 */
		public void setRoomTitle(int roomId, String roomTitle) {
       	 	for (int i = 0; i < items.size(); i++) {
                if (items.get(i).roomId == roomId) {
                	items.get(i).title = roomTitle;
                    break;
                }
            }
       }
		
		public void removeAt(int index) {
			items.remove(index);
		}
		
		/**
		 * Removes rows whose roomId matches; no notify is posted here.
		 */
		public void removeById(int roomId) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).roomId == roomId) {
					items.remove(i);
				}
			}
        }
		
		/**
		 * Removes rows from the end; with notify true it also posts whatNotify.
		 */
		public void clearItems(boolean notify) {
			for (int i = items.size() - 1; i >= 0; i--) {
				items.remove(i);
			}				
			if (notify) {
                handler.sendEmptyMessage(whatNotify);
			}
		}
	}

	/**
	 * Stored as the row view's tag so recycled rows reuse their child views without findViewById.
	 */
	class ViewHolder {
		ImageView thumbnail;
		TextView lastMessageView;
		TextView nameView;
		TextView timeView;
	}
}
