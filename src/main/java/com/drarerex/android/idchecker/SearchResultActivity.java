/*
 * Runs a search built from the intent extras and lists the results. Tapping a row opens either the
 * validation screen or the detail screen, depending on the intent action. onCreate sets up the
 * list, shows a spinner and starts a SearchTask. When the task reports back through
 * onTaskFinished, its list goes to the adapter and the spinner is dismissed on the UI thread.
 * onDestroy cancels a running search and clears the adapter's list.
 */
package com.drarerex.android.idchecker;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.drarerex.android.idchecker.data.Extra;
import com.drarerex.android.idchecker.data.Search;
import com.drarerex.android.idchecker.preference.UserPreferences;
import com.drarerex.android.idchecker.task.BaseTask;
import com.drarerex.android.idchecker.task.SearchTask;
import com.drarerex.android.idchecker.task.TaskListener;
import com.drarerex.android.idchecker.util.LocalFileUtils;
import com.drarerex.android.idchecker.view.SearchResultListAdapter;
import com.drarerex.android.idchecker.view.SearchResultListView;

import java.util.List;

public class SearchResultActivity extends BaseActivity implements View.OnClickListener, SearchResultListView.SearchResultListListener, TaskListener {
	public static final String ACTION_VALIDATE_SEARCH = "ACTION_VALIDATE_SEARCH";
	
	private static final int REQUEST_VALIDATE_PERSON = 1;
	
	private UserPreferences mUserPreferences;
	private String mExtraName;
	private String mExtraDocumentNumber;
	private String mExtraReferenceNumber;  
	private String mExtraBarcodeNumber;
	
	private ImageButton mButtonBack;
	private SearchResultListView mSearchResultListView;
	private SearchResultListAdapter mSearchResultListAdapter;
	private ProgressDialog mProgressDialog;
	
	private SearchTask mSearchTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);
		
		// init user preferences
		initUserPreferences();
		
		// init back button
		initButtonBack();
		
		// init search result list view
		initSearchResultListView();
		
		// do the search
		searchFromIntent();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.button_back:
			finish();
			break;
		}
	}

	@Override
	public void onSearchResultRowClicked(Search search) {
		// Rows with a null search or a non-zero error code do not respond to taps.
		if(search == null || search.errorCodeField != 0) return;
		
		// Screens started with ACTION_VALIDATE_SEARCH go to ValidatePersonActivity and expect a
		// result. Any other action, or no action, opens the read-only detail screen.
		if(this.getIntent().getAction() != null && this.getIntent().getAction().equals(ACTION_VALIDATE_SEARCH)) {
			Intent intent = new Intent(this, ValidatePersonActivity.class);
			intent.putExtra(Extra.EXTRA_SEARCH, search);
			startActivityForResult(intent, REQUEST_VALIDATE_PERSON);
		} else {
			Intent intent = new Intent(this, SearchDetailActivity.class);
			intent.putExtra(Extra.EXTRA_SEARCH, search);
			startActivity(intent);
		}
	}
	
	@Override
	public void onTaskFinished(BaseTask task) {
		if(task.getTaskId().equals(SearchTask.TASK_ID)) {
			List<Search> result = ((SearchTask) task).getSearches();
			handleSearches(result);
		}
	}
	
	public void search(String mobileUserId, String includeImages, String includePassPhoto, String name, String documentNumber, String referenceNumber, String barCode) {
		// The app's images directory is passed along with the criteria, so the task has a local
		// place for the files it fetches.
		mSearchTask = new SearchTask(mobileUserId, includeImages, includePassPhoto, name, documentNumber, referenceNumber, barCode, LocalFileUtils.getImagesDir(this));
		mSearchTask.registerListener(this);
		mSearchTask.execute(); 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case REQUEST_VALIDATE_PERSON:
			handleResultRequestValidatePerson(resultCode, data);
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if(mUserPreferences != null) {
			mUserPreferences.destroy();
			mUserPreferences = null;
		}
		if(mSearchTask != null) {
			// Cancelling and clearing listeners keeps a late search result from reaching this
			// screen after it is destroyed.
			mSearchTask.cancel(true);
			mSearchTask.clearListeners();
			mSearchTask = null;
		}
		if(mSearchResultListAdapter != null) {
			// Passing null drops the adapter's reference to the result list.
			mSearchResultListAdapter.setSearches(null);
		}
		super.onDestroy();
	}
	
	@Override
	protected void refresh() {
		/** empty method override, this method is not applied on this activity */
	}
	
	private void initUserPreferences() {
		mUserPreferences = new UserPreferences(this);
	}
	
	private void initButtonBack() {
		mButtonBack = (ImageButton) findViewById(R.id.button_back);
		mButtonBack.setOnClickListener(this);
	}
	
	private void initSearchResultListView() {
		mSearchResultListView = (SearchResultListView) findViewById(R.id.search_result_list);
		mSearchResultListAdapter = new SearchResultListAdapter(this);
		mSearchResultListView.setAdapter(mSearchResultListAdapter);
		mSearchResultListView.setSearchResultListListener(this);
	}
	
	private void handleSearches(List<Search> result) {
		// The list is handed over on whichever thread delivers the result, while the dialog and
		// the adapter refresh are posted to the UI thread.
		mSearchResultListAdapter.setSearches(result);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.dismiss();
				mProgressDialog = null;
				mSearchResultListAdapter.notifyDataSetChanged();
			}
		});
	}
	
	private void handleResultRequestValidatePerson(int resultCode, Intent data) {
		switch(resultCode) {
		case RESULT_OK:
			data.getExtras();
			break;
		}
	}
	
	private void searchFromIntent() {
		// get parameters from intent
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			mExtraName = bundle.getString(Extra.EXTRA_NAME);
			mExtraDocumentNumber = bundle.getString(Extra.EXTRA_DOCUMENT_NUMBER);
			mExtraReferenceNumber = bundle.getString(Extra.EXTRA_REFERENCE_NUMBER);
			mExtraBarcodeNumber = bundle.getString(Extra.EXTRA_BARCODE_NUMBER);
		}
		
		// open the progress dialog
		if(mProgressDialog == null || !mProgressDialog.isShowing()) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.loading_text));
			// The user may dismiss the spinner, but the search itself keeps running.
			mProgressDialog.setCancelable(true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.show();
		}
		
		// do perform the search
		if(mUserPreferences != null) {
			// Images are excluded and the pass photo is included. Any missing extra is passed as
			// null. initUserPreferences runs earlier in onCreate, so the preferences are set by
			// this point.
			search(String.valueOf(mUserPreferences.getMobileId()), "false", "true", mExtraName, mExtraDocumentNumber, mExtraReferenceNumber, mExtraBarcodeNumber);
		}
	}
}
