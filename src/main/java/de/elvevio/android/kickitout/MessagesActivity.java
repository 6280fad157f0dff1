/*
 * Lists the team's messages with an optional single tag filter and a delete-all action. update
 * loads the messages from MessagesHolder, and updateUI rebuilds one view per message that passes
 * tagFilter and resets the unread counter. The filter buttons act as a radio group that can also
 * be switched off, and each button's view tag supplies the tag string. Delete-all removes only the
 * messages that pass the current filter, then resets the holder and reloads.
 */
package de.elvevio.android.kickitout;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import de.elvevio.android.kickitout.adapter.MessagesAdapter;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.MessagesHolder;
import de.elvevio.android.kickitout.game.NotificationHandler;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.TeamMessage;
import de.elvevio.android.kickitout.ui.TeamMessageViewProvider;
import de.elvevio.android.kickitout.webservice.EventsCsvWebService;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessagesActivity extends BaseKickitoutActivity {

	private ViewGroup container;

	private Handler handler = new Handler();

	/**
	 * Starts as an empty list so updateUI works before the first load; if a load fails, the
	 * previous list stays.
	 */
	private List<TeamMessage> messages = Collections.emptyList();
	private MessagesAdapter adapter;

	private static final int[] MESSAGEFILTER_BUTTON_RESIDS = { R.id.messagefilter_challenge, R.id.messagefilter_crystal_ball, R.id.messagefilter_offer, R.id.messagefilter_scout, R.id.messagefilter_tournament, R.id.messagefilter_transfer, R.id.messagefilter_insight };
	private String tagFilter = null;
	private View.OnClickListener filterButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Pressing the selected button clears the filter; pressing another deselects every
			// filter button, then selects it and adopts its tag.
			if (v.isSelected()) {
				tagFilter = null;
				v.setSelected(false);
			} else {
				for (int resId : MESSAGEFILTER_BUTTON_RESIDS) {
					findViewById(resId).setSelected(false);
				}
				tagFilter = (String) v.getTag();
				v.setSelected(true);
			}
			updateUI();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages);
		container = (ViewGroup) findViewById(R.id.container);
		findViewById(R.id.ButtonDeleteAll).setOnClickListener(createAnimatedClickListener(new Runnable() {

			@Override
			public void run() {
				DialogTools.showYesNoDialog(MessagesActivity.this, getString(R.string.delete_all_messages_sure), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						deleteAllMessages();
					}
				}, null);
			}
		}));

		for (int resId : MESSAGEFILTER_BUTTON_RESIDS) {
			bindButton(resId, filterButtonListener);
		}
	}

	private void deleteAllMessages() {
		// Runs off the UI thread; ids are collected first from the current list and filter, then
		// removed one by one.
		executeInBackground(new Runnable() {
			@Override
			public void run() {
				Log.d("KiO", "deleting all messages (for tag)");
				List<Long> ids = new ArrayList<Long>();
				for (TeamMessage msg : messages) {
					if (tagFilter == null || msg.getTags().contains(tagFilter))
						ids.add(msg.getId());
				}
				for (Long id : ids) {
					try {
						EventsCsvWebService.getInstance().removeMessage(LoginTokenProvider.get(), id);
					} catch (ConnectivityException e) {

					}
				}
				// Resetting the holder before update makes the following get run against a cleared
				// holder rather than the list held before the deletions.
				MessagesHolder.getInstance().reset();
				update();
			}
		});
	}

	@Override
	protected void update() {
		try {
			messages = (List) MessagesHolder.getInstance().get();
		} catch (ConnectivityException e) {
			Log.d("KiO", "could not load messages due to exception " + e.getMessage());
		}
		super.update();
	}

	@Override
	protected void updateUI() {
		container.removeAllViews();
		for (TeamMessage msg : messages) {
			if (tagFilter != null && !msg.getTags().contains(tagFilter))
				continue;
			View view = new TeamMessageViewProvider(MessagesActivity.this, msg, true).createView(getLayoutInflater());
			container.addView(view);
		}
		gameState.resetUnreadMessagesCount();
		// Visibility depends on the unfiltered list, so the button stays visible even when the
		// filter hides every entry.
		findViewById(R.id.ButtonDeleteAll).setVisibility(messages.size() > 0 ? View.VISIBLE : View.GONE);

		super.updateUI();
	}

	@Override
	protected void onNotificationMessage(Message msg) {
		// New messages trigger an asynchronous reload; every other type goes to the shared
		// notification handler.
		if (msg.what == EventType.NEW_MESSAGE) {
			updateAsync();
		} else {
			NotificationHandler.handleNotificationMessage(this, msg);
		}
	}

}
