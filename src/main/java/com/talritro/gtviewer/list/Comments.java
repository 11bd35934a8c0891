/*
 * Shows the comments on the item given by the "type" and "id" extras, loaded from the API server
 * on a background task, and lets the user add one. The add dialog builds a CommentData and hands
 * it to sendComment, which shows an ongoing notification and passes the comment to
 * InfoClient.addComment with a handler. The handler's arg1 decides between the greeting dialog and
 * the error dialog. failedComment carries the comment from a failed send, or from pendingComments
 * via onNewIntent, to the error dialog's retry button.
 */
package com.talritro.gtviewer.list;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;

import com.talritro.Diba.R;
import com.talritro.gtviewer.GCViews;
import com.talritro.gtviewer.InfoClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;

public class Comments extends ListActivity {

	/**
	 * These ids are passed to showDialog and matched in onCreateDialog.
	 */
	final private int dialogAdd = 100;
	final private int dialogError = 101;
	final private int dialogGreeting = 102;

	String type;
	int id;
	
	/**
	 * Set just before the error dialog is shown, and read by its retry button.
	 */
	private CommentData failedComment = null;
	/**
	 * Static, so it is shared by every instance of this screen and outlives any one of them;
	 * onNewIntent takes entries out by position.
	 */
	private static ArrayList<CommentData> pendingComments = new ArrayList<CommentData>();
	
	@SuppressWarnings("deprecation")
	protected void sendComment(final CommentData comment) {
		// Show an ongoing notification while the comment is being sent
		final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// The millisecond clock, truncated to int, gives each send its own notification id.
		// Concurrent sends therefore do not replace one another's notification unless two start
		// within the same millisecond.
		final int notificationId = (int) System.currentTimeMillis();
		final String statusName = getString(R.string.app_name) + ": " + getString(R.string.comment_enviant); 
		Intent notificationIntent = new Intent(getApplicationContext(), GCViews.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// From Android 8 a notification is only shown in a channel.
		Notification.Builder builder = new Notification.Builder(getApplicationContext());
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel("geoinstore", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(getApplicationContext(), "geoinstore");
		}
		Notification notification = builder.setSmallIcon(R.drawable.icono).setTicker(statusName).setContentTitle(statusName).build();
		// An ongoing notification can't be swiped away, so it stays until the handler cancels it.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
        // Tapping the notification opens GCViews in a new task.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		notification.contentIntent = contentIntent;
        notificationManager.notify(notificationId, notification);
		
        // The no-argument Handler binds to the looper of the thread calling sendComment, so the
        // dialogs are shown on that thread.
        Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				notificationManager.cancel(notificationId);
				// The notification is removed even when the screen is closing; only the dialogs
				// are skipped.
				if (isFinishing())
					return;
				if (msg.arg1 == Dialog.BUTTON_POSITIVE) {
					failedComment = comment;
					showDialog(dialogError);
				}
				else if (msg.arg1 == dialogAdd ) {
					showDialog(dialogGreeting);
				}
			}
		};
		
		// The result comes back as arg1: 100 (dialogAdd) when the server took the comment, which
		// shows the greeting whose OK button closes the screen, and -1 (BUTTON_POSITIVE) when it
		// failed, which offers a retry.
		((InfoClient)getApplication()).addComment(comment, handler);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Get extras
		type = getIntent().getStringExtra("type");
		id = getIntent().getIntExtra("id", 0);
		// Missing extras are only logged. Loading still runs, with 0 or the text null in the
		// request.
		if (id == 0 || type == null)
			Log.e("Comments","No s'han passat extras a la activity!");

		setContentView(R.layout.comments_list);

		Button addComment = (Button)findViewById(R.id.button_add);
		addComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(dialogAdd);
			}
		});

		// loadComments runs in doInBackground off the main thread, and showComments runs in
		// onPostExecute on it. The three keys link each parsed field to its view through the from
		// and to arrays.
		new AsyncTask<Void,Integer,ArrayList<HashMap<String, String>>>(){
			final String keyAuthor = "a";
			final String keyDate = "b";
			final String keyBody = "c";

			protected  ArrayList<HashMap<String, String>> loadComments(Void... params) {
				ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

				// Make call
				String commentUrl = "http://"
						+ getString(R.string.urlAPIServer)
						+ getString(R.string.phpComments)
						+ "?client=" + ((InfoClient)getApplication()).getClientCode()
						+ "&type=" + type
						+ "&id=" + id;
				Log.e("Comments",commentUrl);

				// Get data
				String jsonReturned = null;
				// Network failures are only logged, and the list stays empty.
				InputStream in = null;
				try {
					URL url = new URL(commentUrl);
					in = url.openStream();
					jsonReturned = AppUtils.readStream(in);
					in.close();
				}
				catch (MalformedURLException e) {
					Log.e("Comments Error", "MalformedURL");
					Log.e("Comments Error", e.getMessage());
				}
				catch (IOException e) {
					Log.e("Comments Error", "IO Exception");
					Log.e("Comments Error", e.getMessage());
				}
				finally {
					try {
						if (in != null)
							in.close();
					}
					catch (IOException e) {
					}
				}
				// No response at all yields an empty list, which shows the empty view.
				if (jsonReturned == null)
					return list;

				try {
					// If extraction fails, the raw response is parsed as it stands.
					jsonReturned = InfoClient.extractJson(jsonReturned);
				}
				catch (Exception ex) {
					Log.e("Comments Error", "Unexpected response from server");
				}

				// Parse the response
				try {
					// A JSONException stops parsing but keeps what was already added. If the third
					// object lacks "text", the first two comments are still shown.
					JSONArray jsonArray = new JSONArray(jsonReturned);
					JSONObject jsonData;

					for (int i = 0 ; i < jsonArray.length() ; i++) {
						jsonData = jsonArray.getJSONObject(i);

						HashMap<String, String> map = new HashMap<String, String>();
						map.put(keyAuthor, jsonData.getString("usuari"));
						map.put(keyDate, jsonData.getString("text_date"));
						map.put(keyBody, jsonData.getString("text"));

						list.add(map);
					}
				}
				catch (JSONException e) {
					Log.e("Comments Error", "JSON Exception");
					Log.e("Comments", e.getMessage());
				}

				return list;
			}

			protected void showComments(ArrayList<HashMap<String, String>> comments){
				// Show the list
				String[] from = new String[]{keyAuthor, keyDate, keyBody};
				int[] to = new int[] { R.id.comment_author, R.id.comment_date, R.id.comment_body };

				SimpleAdapter adapter = new SimpleAdapter(Comments.this, comments, R.layout.comment, from, to);
				setListAdapter(adapter);

				// The loading indicator is hidden and the add button shown once loading ends,
				// whatever the result.
				findViewById(R.id.loading).setVisibility(View.GONE);
				findViewById(R.id.button_add).setVisibility(View.VISIBLE);
				// Exactly one of the empty view and the list is made visible.
				if (comments.size() == 0)
					findViewById(R.id.empty).setVisibility(View.VISIBLE);
				else
					findViewById(android.R.id.list).setVisibility(View.VISIBLE);
			}

			@Override
			protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
				return loadComments(params);
			}

			@Override
			protected void onPostExecute(ArrayList<HashMap<String, String>> jsonMap) {
				showComments(jsonMap);
			}
		}.execute();
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// Managed dialogs are created once per id and then reused by showDialog. The add dialog
		// therefore keeps the same commentView and whatever was typed into it.
		switch (id) {

		case dialogError: {
			dialog = new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.comment_error)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// failedComment is set before this dialog is shown.
							sendComment(Comments.this.failedComment);
						}
					}).create();
			break;
		}
		case dialogAdd: {
			final View commentView = LayoutInflater.from(this).inflate(R.layout.comment_add, null);
			dialog = new AlertDialog.Builder(this).setView(commentView)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
				}
			}).setPositiveButton(R.string.label_create, new DialogInterface.OnClickListener() {
				// Reads the three fields at click time and tags the comment with this screen's id,
				// as a string, and its type.
				public void onClick(DialogInterface dialog, int which) {
					// Get comment object
					CommentData temp = new CommentData();

					// Get values
					temp.author = ((EditText) commentView.findViewById(R.id.addcomment_author)).getText().toString();
					temp.email = ((EditText) commentView.findViewById(R.id.addcomment_email)).getText().toString();
					temp.body = ((EditText) commentView.findViewById(R.id.addcomment_body)).getText().toString();
					temp.itemId = "" + Comments.this.id;
					temp.type = type;

					// Send the comment
					sendComment(temp);
				}
			}).create();
			break;
		}
		case dialogGreeting: {
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.comment_greeting)
					.setTitle(R.string.comment_greeting_title)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						// Confirming the greeting also closes the comments screen.
						public void onClick(DialogInterface dialog, int which) {
							Comments.this.finish();
						}
					}).create();
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}
	
	/**
	 * Holds one comment to send. The class is not static, so each instance keeps a reference to
	 * the Comments activity that created it.
	 */
	public class CommentData {
		public String author;
		public String email;
		public String body;
		public String itemId;
		public String type;
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		// "fail" is a position in pendingComments; without it the position reads as -1.
		int pendingPos = newIntent.getIntExtra("fail", -1);
		if (pendingPos >= 0) {
			// Removing the extra keeps the same position from being used again if this intent is
			// handled another time.
			newIntent.removeExtra("fail");
			// Taking the entry out of the shared list moves later entries down one position. A
			// position past the end throws IndexOutOfBoundsException.
			failedComment = Comments.pendingComments.remove(pendingPos);
			showDialog(dialogError);
		}
	}
	
	
}
