/*
 * Builds and fills a tile for one team message, showing its localized subject, sent date, body and
 * tag icon, then adds action buttons picked by the trimmed subject. The message text is a
 * comma-separated field list, and the button handlers read ids out of it through one shared
 * splitter. In collapsed mode the button bar's visibility comes from the status stored in
 * MessagesHolder, and clicking the tile animates the bar and writes the new status back. Deleting
 * tells the activity first and then scales the tile away.
 */
package de.elvevio.android.kickitout.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.game.MessagesHolder;
import de.elvevio.android.kickitout.model.TeamMessage;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.SimpleAnimationListener;

public class TeamMessageViewProvider extends ViewProvider {

	private TeamMessage tm;
	private BaseKickitoutActivity activity;
	/**
	 * When true, the bar starts hidden or shown according to the stored status, and the whole tile
	 * toggles it on click; when false the bar keeps its layout visibility and the tile has no
	 * toggle.
	 */
	private final boolean collapsed;

	public TeamMessageViewProvider(BaseKickitoutActivity activity, TeamMessage teamMessage, boolean collapsed) {
		tm=teamMessage;
		this.collapsed = collapsed;
		this.activity = activity;
	}
	
	@Override
	public View createView(LayoutInflater inflater) {
		// Inflating with a null root means the tile's root layout attributes are only applied once
		// a caller adds it to a parent.
		View v = inflater.inflate(R.layout.message_tile, null);
		// scale subviews
		GUITools.scaleViewAndChildren(v);
		// fill view
		fillView(v);
		return v;
	}

	public void fillView(final View v) {
		GUITools.setTypefaceByTag(v);
		TextView subjectTextView = v.findViewById(R.id.TextViewMessageSubject);
		subjectTextView.setText((GUITools.getLocalizedMessageSubject(
				v.getContext(), tm.get("subject"))));
		TextView dateTextView = v
				.findViewById(R.id.TextViewMessageDate);
		// show date
		dateTextView.setText(GUITools.formatDateTime(tm.getSentDate(), v.getContext()
				.getResources().getConfiguration().locale));
		
		// message body
		TextView body = (TextView)v.findViewById(R.id.TextViewMessage);
		body.setText(GUITools.getLocalizedMessageBody(activity,
				tm.get("subject"), tm.get("message")));
		
		// The message id is stored on the tile under TAGKEY_MESSAGE so the view can be mapped back
		// to its message.
		v.setTag(R.id.TAGKEY_MESSAGE, tm.getId());
		
		// message icon
		ImageView iconImageView = v
				.findViewById(R.id.image);
		// The trimmed subject is compared case-insensitively below, so a subject such as " offer "
		// still matches OFFER.
		String message = tm.get("subject").trim();

		if (iconImageView != null) {
			iconImageView.setImageResource(GUITools.getDrawableForMessageTags(tm.getTags()));
		}

		final ViewGroup actions = v.findViewById(R.id.buttonBar);

		if(collapsed) {
			final int newStatus = MessagesHolder.getInstance().getStatus(tm.getId());
			// A stored status of 0 or below hides the bar; the click listener stores 1 on
			// expanding and 0 on collapsing.
			boolean hideActions = newStatus<=0;

			// show/hide action bar
			actions.setVisibility(hideActions ? View.GONE : View.VISIBLE);
			v.setOnClickListener(collapseUncollapseClickListener);
		}

		// All handlers share this splitter, and each one calls setString again before reading
		// because earlier next() calls leave it advanced past the first field.
		final TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
        splitter.setString(tm.get("message"));
        
        // remove message
		final View.OnClickListener removeHandler = new View.OnClickListener() {
			@Override
			public void onClick(View clicked) {
				deleteMessage(v);
			}
		};
        // The remove button is wired for every message type, before any type-specific buttons are
        // added.
        actions.findViewById(R.id.ButtonRemove).setOnClickListener(removeHandler);
        
        // action buttons
		if ("OFFER".equalsIgnoreCase(message)) {
			// Accept and deny both pass a confirmation text, shaped as "<offer> - <highlighted
			// ACCEPT>?", so they run only after a yes in the dialog.
			addActionButton(actions, R.string.accept,
					GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT, getString(R.string.offer)+" - "+GUITools.addFontTagHighlight(getString(R.string.accept).toUpperCase())+"?", new Runnable() {
						@Override
						public void run() {
							activity.acceptOffer(tm
									.getId());
						}

					});

			addActionButton(actions, R.string.deny, GUITools.KIO_RED_INT, getString(R.string.offer)+" - "+GUITools.addFontTagRed(getString(R.string.deny).toUpperCase())+"?",
					new Runnable() {
						@Override
						public void run() {
							activity.denyOffer(tm.getId());
							// Denying removes the tile as well, while accepting leaves it in
							// place.
							deleteMessage(v);
						}
					});

			addActionButton(actions, R.string.player,
					GUITools.KIO_TEXTCOLOR_BUTTON_INT, null, new Runnable() {
						@Override
						public void run() {
							splitter.setString(tm.get("message"));
							// The first field is the player id, so a message of "123,..." opens
							// player 123.
							int pid = Integer.parseInt(splitter.next());
							activity.showPlayerDetail(pid);
						}
					});
		}

		if ("BANKRUPT".equalsIgnoreCase(message)) {
			addActionButton(actions, R.string.registernewteam,
					GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT, null,
					new Runnable() {
						@Override
						public void run() {
							// The start-over warning needs a yes before startOver runs; the no
							// handler does nothing.
							DialogTools.showYesNoDialog(activity,
									getString(R.string.start_over_warning),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
								            activity.startOver();
										}
									}, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
										}
									});
						}
					});
		}
		
		if ("BUDDY_INVITATION".equalsIgnoreCase(message)) {
			addActionButton(actions, R.string.accept,
					GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT, null, new Runnable() {
						@Override
						public void run() {
							splitter.setString(tm.get("message"));
							// The first field of an invitation is the inviting team's id, used
							// both to confirm the invitation and to open that team.
							int tid = Integer.parseInt(splitter.next());
							activity.confirmNewBuddyInvitiation(tid);
							deleteMessage(v);
						}

					});
			addActionButton(actions, R.string.team,
					GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT, null,
					new Runnable() {
						@Override
						public void run() {
							splitter.setString(tm.get("message"));
							int tid = Integer.parseInt(splitter.next());
							activity.showOtherTeam(tid);
						}
					});
		}
        
		if ("TOURNAMENT_WINNER".equalsIgnoreCase(message)
		        || "TOURNAMENT_SECOND".equalsIgnoreCase(message)) {
					addActionButton(actions, R.string.tournament,
							GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT, null, new Runnable() {
								@Override
								public void run() {
								    splitter.setString(tm.get("message"));
								    splitter.next();// team
									splitter.next();// win/loss
									splitter.next();// payout
									// Fields are team, win/loss, payout, tournament id and an
									// optional match id, so "7,1,5000,42,900" opens tournament 42;
									// the match id is read but not used.
									String tid = splitter.next();
									if(splitter.hasNext()) {
									    splitter.next();// matchid
									}
									int tidInt = Integer.parseInt(tid);
									activity.showTournament(tidInt);
								}
							});
				}
					
		// add player action if player buyed or will resign
		if("PLAYER_BUYED".equalsIgnoreCase(message)||"PLAYER_WILL_RESIGN".equalsIgnoreCase(message)) {
			addActionButton(actions, R.string.player,
					GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT, null,
					new Runnable() {
						@Override
						public void run() {
							splitter.setString(tm.get("message"));
							// Integer.valueOf returns an Integer that is auto-unboxed into the
							// int.
							int pid =  Integer.valueOf(splitter.next());
							activity.showPlayerDetail(pid);
						}
					});
		}
		
		if("INSIGHT".equalsIgnoreCase(message)) {
			addActionButton(actions, R.string.player,
					GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT, null,
					new Runnable() {
						@Override
						public void run() {
						    // A local splitter shadows the shared one; its first field is skipped,
						    // so "5,17" opens player 17.
						    TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
						    splitter.setString(tm.get("message"));
						    splitter.next();
							int pid =  Integer.valueOf(splitter.next());
							activity.showPlayerDetail(pid);
						}
					});
		}
		
		if ("APPLY".equalsIgnoreCase(message)) {
			addActionButton(actions, R.string.accept,
					GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT, null, new Runnable() {
						@Override
						public void run() {
							// add to clan
							activity.addToMyClan(tm.getSender());
							deleteMessage(v);
						}

					});

			addActionButton(actions, R.string.deny, GUITools.KIO_RED_INT,
					null, new Runnable() {
						@Override
						public void run() {
							activity.denyApply(tm.getSender());
							deleteMessage(v);
						}
					});
			addActionButton(actions, R.string.team,
					GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT, null,
					new Runnable() {
						@Override
						public void run() {
							activity.showOtherTeam(tm.getSender());
						}
					});
		}        
	}

	/**
	 * Toggles the clicked tile's button bar with an animation and stores the result as the
	 * message's status.
	 */
	private View.OnClickListener collapseUncollapseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			final View bar = v.findViewById(R.id.buttonBar);

			if(bar.getVisibility()==View.VISIBLE) {
				final Animation rollup = AnimationUtils.loadAnimation(activity, R.anim.rollup);
				bar.startAnimation(rollup);

				rollup.setAnimationListener(new SimpleAnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						// On collapse the bar is hidden and status 0 saved only when the rollup
						// finishes, so the bar stays visible while it animates.
						bar.setVisibility(View.GONE);

						// save state
						MessagesHolder.getInstance().setStatus(tm.getId(),
								0);

					}
				});
			} else {

				// save state
				bar.setVisibility(View.VISIBLE);
				Animation rolldown = AnimationUtils.loadAnimation(activity, R.anim.rolldown);
				bar.startAnimation(rolldown);
				MessagesHolder.getInstance().setStatus(tm.getId(),
						1);
			}
		}
	};


    public void deleteMessage(final View v) {
        // The activity is told about the deletion before the animation, so it does not depend on
        // the animation finishing.
        activity.deleteMessage(tm.getId());
        
        final Animation scaledown = AnimationUtils.loadAnimation(activity, R.anim.scaleaway);
        v.startAnimation(scaledown);
        scaledown.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The tile is set to GONE only at the end of the scale animation, so it stays in
                // the layout while shrinking.
                v.setVisibility(View.GONE);
            }
        });
    }

	private void addActionButton(final ViewGroup actions, int actionLabel, int color, final String really, final Runnable runnable) {
		for(int i=0;i<actions.getChildCount();i++) {
			if(actions.getChildAt(i).getTag(R.id.TAGKEY_ID)==Integer.valueOf(actionLabel))
				return;
		}

		// Each new button is inserted at index 0, so later buttons appear first; for an offer the
		// order becomes Player, Deny, Accept, followed by the layout's own children.
		Button actionButton = new Button(activity);
		actionButton.setText(actionLabel);
		GUITools.setTypeface(actionButton, activity.getAssets());
		actionButton.setTextColor(color);
		actionButton.setOnClickListener(new AnimatedButtonListener(activity,new View.OnClickListener() {
			@Override
			public void onClick(final View clicked) {
				// A null confirmation text runs the action directly; otherwise it runs only on a
				// yes, and no does nothing.
				if (really == null)
					runnable.run();
				else {
					DialogTools.showYesNoDialog(activity, really,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									runnable.run();
								}
							}, null);
				}
			}
		}));

		actions.addView(actionButton, 0);

		// addView gives the button default layout params, so they exist only after that call and
		// can then be resized to 80 by 45 through activity.scale.
		ViewGroup.LayoutParams lp = actionButton.getLayoutParams();
		lp.width = activity.scale(80);
		lp.height = activity.scale(45);
		actionButton.setLayoutParams(lp);
	}
}
