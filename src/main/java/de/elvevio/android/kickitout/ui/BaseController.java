/*
 * Base for screen controllers that work on one root view inside an Activity. Small helpers find
 * views under root by id to fill, read or change visibility. updateAsync runs update() on a fresh
 * thread, then posts updateUI() through the Handler created in the constructor. A no-argument
 * Handler binds to the constructing thread's Looper, so the controller must be built on the UI
 * thread for updateUI to run there.
 */
package de.elvevio.android.kickitout.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class BaseController {
	protected View root;
	protected Activity activity;
	protected Handler handler;
	protected Runnable onFinish;
	protected Runnable onCancel;
	
	public BaseController(Activity activity, View root){
		this.activity=activity;
		handler = new Handler();
		this.root=root;
	}
	
	/**
	 * Unlike the visibility helpers, the fill and read helpers cast the looked-up view directly,
	 * so the id must exist under root and have the matching type.
	 */
	protected void fillEditText(int viewRes, String text){
		((EditText)root.findViewById(viewRes)).setText(text);	
	}
	protected void fillTextView(int viewRes, String text){
		((TextView)root.findViewById(viewRes)).setText(text);	
	}
	
	protected String readFromEditText(int viewRes){
		return ((EditText)root.findViewById(viewRes)).getText().toString();
	}
	
	/**
	 * INVISIBLE keeps the view's layout space, while vanishView's GONE removes it from layout. Ids
	 * missing from root are ignored.
	 */
	protected void hideView(int id){
		View v = root.findViewById(id);
        if (v != null){
        	v.setVisibility(View.INVISIBLE);
        }
	}
	protected void vanishView(int id){
		View v = root.findViewById(id);
        if (v != null){
        	v.setVisibility(View.GONE);
        }
	}
	
	protected void showView(int id){
		View v = root.findViewById(id);
        if (v != null){
        	v.setVisibility(View.VISIBLE);
        }
	}
	/**
	 * Starts a new thread on every call and returns it so the caller can track or join it.
	 */
	protected Thread executeInBackground(Runnable r){
		Thread t = new Thread(r);
		t.start();
		return t;
		
	}
	protected void runOnUiThread(Runnable r){
		handler.post(r);
	}
	
	/**
	 * The two steps are chained: updateUI is posted only after update returns on the background
	 * thread.
	 */
	public void updateAsync(){
		executeInBackground(new Runnable(){
			public void run(){
				update();
				runOnUiThread(new Runnable(){
					public void run(){
						updateUI();
					}
				});	
			}
		});
	}
	
	/**
	 * Hook for subclasses. It runs off the UI thread, so it should load data and not touch views.
	 */
	public void update(){
		
	}
	
	public void updateUI() {
	}

	public Runnable getOnCancel() {
		return onCancel;
	}

	public void setOnCancel(Runnable onCancel) {
		this.onCancel = onCancel;
	}

	public Runnable getOnFinish() {
		return onFinish;
	}

	public void setOnFinish(Runnable onFinish) {
		this.onFinish = onFinish;
	}
}
