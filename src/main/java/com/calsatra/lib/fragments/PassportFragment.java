/*
 * Loads a passport record through the activity's API, shows it in editable fields with two
 * page-scan slots, and uploads edits. On resume it either reloads the record or redraws the cached
 * one. viewPassport then fills each scan slot with a newly picked local image, the server's scan,
 * or a placeholder. Tapping a slot picks an image from the camera or gallery; onActivityResult
 * turns the result into a file path that onNewScan decodes and shows. proceed validates the input
 * and, if anything changed, reads the new page files in PageFileLoader before calling
 * updatePassport. mPassport and the two pending scan paths are the shared state, and they are
 * saved across recreation.
 */
package com.calsatra.lib.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calsatra.lib.API.API;
import com.calsatra.lib.API.ApiDataReceiver;
import com.calsatra.lib.API.ByteLoad;
import com.calsatra.lib.API.DefaultApiUIDelegate;
import com.calsatra.lib.App.CalsatraFragmentActivity;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.R;
import com.calsatra.lib.common.Passport;
import com.calsatra.lib.helpers.BitmapHelper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PassportFragment extends android.support.v4.app.Fragment {

	/**
	 * Callback fired when the user proceeds, either with nothing changed or after a successful
	 * upload.
	 */
	public static interface OnOKListener {
		public void onNext();
	}
	
	
	protected static final String TAG = "PassportFragment";

	/**
	 * Last record received from the API; null means not loaded yet or the load failed, and
	 * onResume then requests it again.
	 */
	private Passport mPassport;
	/**
	 * Set in onActivityCreated; loadPassport and loadScan silently do nothing while it is null.
	 */
	private com.calsatra.lib.API.CalsatraApi mApi; 
	private EditText mFirstNameText, mLastNameText, mMiddleNameText, mNumberText, mIssuedByText, mIssuedAtText;

	private OnOKListener mListener = null;
	public void setOnOKListener(OnOKListener l) {
		mListener = l;
	}
	
	private static final String SAVED_NEW_SCAN_1 = "SAVED_NEW_SCAN_1";
	private static final String SAVED_NEW_SCAN_2 = "SAVED_NEW_SCAN_2";
	private String mNewScanPath1 = null;
	private String mNewScanPath2 = null;
	
	/**
	 * One receiver per page, reused for every request for that page, so each keeps only its latest
	 * bitmap.
	 */
	private ApiDataReceiver<Bitmap> mReceiver1 = new ScanReceiver(1);
	private ApiDataReceiver<Bitmap> mReceiver2 = new ScanReceiver(2);

	private static final String SAVED_PASSPORT_DETAILS = "SAVED_PASSPORT_DETAILS";

	@Override
	public void onActivityCreated(android.os.Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast requires the host activity to be a CalsatraFragmentActivity; any other host
		// throws ClassCastException here.
		mApi = ((CalsatraFragmentActivity)getActivity()).getApi();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.passport_layout, container, false);
		mFirstNameText = (EditText) v.findViewById(R.id.passportViewFirstName);
		mLastNameText = (EditText) v.findViewById(R.id.passportViewLastName);
		mMiddleNameText = (EditText) v.findViewById(R.id.passportViewMiddleName);
		mNumberText = (EditText) v.findViewById(R.id.passportViewNumber);
		mIssuedByText = (EditText) v.findViewById(R.id.passportViewIssuedBy);
		mIssuedAtText = (EditText) v.findViewById(R.id.passportViewIssuedAt);
		
		// Both scan slots use the same inner ids, so each lookup first narrows to its own
		// container, passportScanLayout1 or passportScanLayout2.
		v.findViewById(R.id.passportScanLayout1).findViewById(R.id.passportScanImageLayout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pickScan(1);
			}
		});
		
		v.findViewById(R.id.passportScanLayout2).findViewById(R.id.passportScanImageLayout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pickScan(2);
			}
		});
		
		v.findViewById(R.id.passportBtnProceed).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				proceed();
			}
		});

		Typeface tfRegular = Typeface.createFromAsset(getResources().getAssets(), "RobotoRegular.ttf");
		Typeface tfBold = Typeface.createFromAsset(getResources().getAssets(), "RobotoBold.ttf");
		
		Helper.applyTypefaceToTextView(v, R.id.passportViewLabel1, tfBold);
		Helper.applyTypefaceToTextView(v, R.id.passportViewLabel2, tfRegular);
		
		Helper.applyTypefaceToTextView(v, R.id.passportViewLastNameLabel, tfBold);
		Helper.applyTypefaceToTextView(v, R.id.passportViewFirstNameLabel, tfBold);
		Helper.applyTypefaceToTextView(v, R.id.passportViewMiddleNameLabel, tfBold);
		Helper.applyTypefaceToTextView(v, R.id.passportViewNumberLabel, tfBold);
		Helper.applyTypefaceToTextView(v, R.id.passportViewIssuedByLabel, tfBold);
		Helper.applyTypefaceToTextView(v, R.id.passportViewIssuedOnLabel, tfBold);
		
		Helper.applyTypefaceToTextView(v, R.id.passportViewLastName, tfRegular);
		Helper.applyTypefaceToTextView(v, R.id.passportViewFirstName, tfRegular);
		Helper.applyTypefaceToTextView(v, R.id.passportViewMiddleName, tfRegular);
		Helper.applyTypefaceToTextView(v, R.id.passportViewNumber, tfRegular);
		Helper.applyTypefaceToTextView(v, R.id.passportViewIssuedBy, tfRegular);
		Helper.applyTypefaceToTextView(v, R.id.passportViewIssuedAt, tfRegular);
		
		Helper.applyTypefaceToTextView(v.findViewById(R.id.passportScanLayout1), R.id.passportScanLabel, tfBold);
		Helper.applyTypefaceToTextView(v.findViewById(R.id.passportScanLayout2), R.id.passportScanLabel, tfBold);
		
		// The slot labels are set in code because the two slots share one inner layout and would
		// otherwise show the same text.
		TextView scan1label = (TextView) v.findViewById(R.id.passportScanLayout1).findViewById(R.id.passportScanLabel);
		TextView scan2label = (TextView) v.findViewById(R.id.passportScanLayout2).findViewById(R.id.passportScanLabel);
		scan1label.setText(R.string.passport_scan1_label);
		scan2label.setText(R.string.passport_scan2_label);
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, android.os.Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs before onResume, so a restored mPassport is redrawn without a network call, and
		// restored scan paths are decoded again by viewPassport.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(SAVED_PASSPORT_DETAILS))
				mPassport = savedInstanceState.getParcelable(SAVED_PASSPORT_DETAILS);
			if (savedInstanceState.containsKey(SAVED_NEW_SCAN_1))
				mNewScanPath1 = savedInstanceState.getString(SAVED_NEW_SCAN_1);
			if (savedInstanceState.containsKey(SAVED_NEW_SCAN_2))
				mNewScanPath2 = savedInstanceState.getString(SAVED_NEW_SCAN_2);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mPassport == null)
			loadPassport();
		else viewPassport(mPassport);
	}

	/**
	 * Only non-null values are written; a missing key leaves the field at its null default on
	 * restore.
	 */
	public void onSaveInstanceState(android.os.Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mPassport != null) outState.putParcelable(SAVED_PASSPORT_DETAILS, mPassport);
		if (mNewScanPath1 != null) outState.putString(SAVED_NEW_SCAN_1, mNewScanPath1);
		if (mNewScanPath2 != null) outState.putString(SAVED_NEW_SCAN_2, mNewScanPath2);
	}
	
	/**
	 * Request codes follow the pattern 500x for camera and 510x for gallery, with the last digit
	 * giving the page (0 for page 1, 1 for page 2).
	 */
	private static final int PICK_FIRST_SCAN_CAM = 5000;
	private static final int PICK_SECOND_SCAN_CAM = 5001;
	private static final int PICK_FIRST_SCAN_GALLERY = 5100;
	private static final int PICK_SECOND_SCAN_GALLERY = 5101;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		// Cancelled picks are ignored, so the slot keeps whatever it showed before.
		if (resultCode == Activity.RESULT_OK) {
			// method: 1 = gallery, 2 = camera
			int whichInt = 0, method = 0;
			// An unknown request code leaves method at 0, and the result is then ignored.
			switch (requestCode) {
				case PICK_FIRST_SCAN_CAM:
					whichInt = 1;
					method = 2;
					break;
				case PICK_SECOND_SCAN_CAM:
					whichInt = 2;
					method = 2;
					break;
				case PICK_FIRST_SCAN_GALLERY:
					whichInt = 1;
					method = 1;
					break;
				case PICK_SECOND_SCAN_GALLERY:
					whichInt = 2;
					method = 1;
					break;
			}
			if (method == 2 || method == 1) {
				Uri selectedImage;
				// Because the camera was given EXTRA_OUTPUT it may return no data; the code then
				// falls back to the known per-page file it was told to write.
				if (result != null && result.getData() != null) {
					selectedImage = result.getData();
				} else {
					selectedImage = getPassportScanUri(whichInt);
				}
				
				if (selectedImage != null) {
					final int which = whichInt;
					if (selectedImage.getScheme() == null || !selectedImage.getScheme().equalsIgnoreCase("content")) {
						onNewScan(which, selectedImage.toString());
					} else {
						new AsyncTask<Uri, Void, String>() {

							// Created when the task object is built, which happens on the main
							// thread, before execute.
							private Dialog mProgress = DialogHelper.getProgressDialog(getActivity());

							@Override
							protected void onPreExecute() {
								mProgress.show();
							}
							
							@Override
							protected String doInBackground(Uri... params) {
								Uri u = params[0];
								// Asks the provider for the DATA column as a direct file path;
								// providers that have none leave ret null.
								Cursor cursor = getActivity().getContentResolver().query(
								u, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
								String ret = null;
								if (cursor != null) {
	
								    if (cursor.moveToFirst()) {
								        ret = cursor.getString(0);
								    }
								    cursor.close();
								}
								if (ret == null) { // no file path (scoped storage): a copy of the picked image is used
									File copy = getPassportScanFile(which);
									try (InputStream in = getActivity().getContentResolver().openInputStream(u)) {
										// Overwrites the same per-page cache file the camera uses,
										// so a later pick for that page replaces the earlier one.
										// If that file is null because the directory could not be
										// made, the exception is caught, logged, and null is
										// returned.
										java.nio.file.Files.copy(in, copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
										ret = copy.getPath();
									} catch (Exception e) {
										Log.w(TAG, "no copy of " + u, e);
									}
								}
								return ret;
							}
							
							@Override
							protected void onPostExecute(String result) {
								mProgress.dismiss();
								// A null path only closes the dialog; the slot is left unchanged
								// and no message is shown.
								if (result != null) onNewScan(which, result);
							}
							
						}.execute(selectedImage);
					}
				}
			}
		}
	}
	
	/**
	 * The path is stored before the view check, so a pick that arrives while the view is gone is
	 * still kept, saved and shown later by viewPassport.
	 */
	private void onNewScan(int which, String path) {
		if (path.startsWith("file://")) path = path.replaceFirst("^file://", "");
		if (which == 1) {
			mNewScanPath1 = path;
		} else mNewScanPath2 = path;

		if (getView() != null) {
			final String pathFinal = path;
			final int whichFinal = which;
			(new AsyncTask<String, Void, Bitmap>() {

				private Dialog mProgress = DialogHelper.getProgressDialog(getActivity());
				
				protected void onPreExecute() {
					mProgress.show();
				};
				
				@Override
				protected Bitmap doInBackground(String... params) {
					// Decoded on a worker thread through BitmapHelper with bounds 200 and 300; a
					// null bitmap leaves the slot as it was.
					Bitmap ret = BitmapHelper.decodeSampledBitmapFromFile(params[0], 200, 300);
					return ret;
				}
				
				@Override
				protected void onPostExecute(Bitmap result) {
					if (result != null) {
						viewScan(whichFinal, result);
					}
					mProgress.dismiss();
				}

			}).execute(pathFinal);
		}
	}

	
	/**
	 * Needs a live view. Page by page, the order is: a pending local scan, then the server scan if
	 * the record has one, then the placeholder.
	 */
	private void viewPassport(Passport passport) {
		mPassport = passport;
		
		getView().findViewById(R.id.passportViewLayout).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.passportViewError).setVisibility(View.GONE);
		getView().findViewById(R.id.passportViewProgress).setVisibility(View.GONE);
		
		
		mFirstNameText.setText(passport.getFirstName());
		mLastNameText.setText(passport.getLastName());
		mMiddleNameText.setText(passport.getMiddleName());
		mNumberText.setText(passport.getDocumentNumber());
		mIssuedByText.setText(passport.getIssuedBy());
		mIssuedAtText.setText(passport.getIssuedWhen());
		
		if (mNewScanPath1 != null) onNewScan(1, mNewScanPath1);
		else if (passport.hasPage1()) loadScan(1);
		else viewNoScan(1);
		
		if (mNewScanPath2 != null) onNewScan(2, mNewScanPath2);
		else if (passport.hasPage2()) loadScan(2);
		else viewNoScan(2);
		
	}
	
	private void viewError() {
		// Clearing the record makes the next onResume try loading again.
		mPassport = null;
		
		getView().findViewById(R.id.passportViewLayout).setVisibility(View.GONE);
		getView().findViewById(R.id.passportViewError).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.passportViewProgress).setVisibility(View.GONE);
	}
	
	private void viewLoading() {
		getView().findViewById(R.id.passportViewLayout).setVisibility(View.GONE);
		getView().findViewById(R.id.passportViewError).setVisibility(View.GONE);
		getView().findViewById(R.id.passportViewProgress).setVisibility(View.VISIBLE);
	}
	
	private void viewScanBitmap(int which, Bitmap scan) {
		viewScan(which, scan);
	}
	
	private void viewNoScan(int which) {
		viewScan(which, null);
	}
	
	/**
	 * A null bitmap shows the placeholder with the add icon, and a bitmap shows with the edit
	 * icon. Both re-enable tapping and hide the spinner; with no view it does nothing.
	 */
	private void viewScan(int which, Bitmap scan) {
		if (getView() != null) {
			View v = getView().findViewById(which == 1 ? R.id.passportScanLayout1 : R.id.passportScanLayout2);
			ImageView iv = (ImageView) v.findViewById(R.id.passportScanImage);
			ImageView act = (ImageView) v.findViewById(R.id.passportScanActionIcon);
			View progress = v.findViewById(R.id.passportScanProgress);
			View imageLayout = v.findViewById(R.id.passportScanImageLayout);
			if (scan == null) {
				iv.setImageResource(R.drawable.passport_scan_placeholder);
				act.setImageResource(R.drawable.passport_scan_add);
			} else {
				iv.setImageBitmap(scan);
				act.setImageResource(R.drawable.passport_scan_edit);
			}
			imageLayout.setEnabled(true);
			iv.setVisibility(View.VISIBLE);
			act.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Disables the tap area so a new pick cannot start while the server scan is loading.
	 */
	private void viewScanProgress(int which) {
		View v = getView().findViewById(which == 1 ? R.id.passportScanLayout1 : R.id.passportScanLayout2);
		ImageView iv = (ImageView) v.findViewById(R.id.passportScanImage);
		ImageView act = (ImageView) v.findViewById(R.id.passportScanActionIcon);
		View progress = v.findViewById(R.id.passportScanProgress);
		View imageLayout = v.findViewById(R.id.passportScanImageLayout);
		iv.setImageResource(R.drawable.passport_scan_placeholder);
		imageLayout.setEnabled(false);
		iv.setVisibility(View.VISIBLE);
		act.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
	}
	
	private void viewScanError(int which) {
		if (getView() != null) {
			View v = getView().findViewById(which == 1 ? R.id.passportScanLayout1 : R.id.passportScanLayout2);
			ImageView iv = (ImageView) v.findViewById(R.id.passportScanImage);
			ImageView act = (ImageView) v.findViewById(R.id.passportScanActionIcon);
			View progress = v.findViewById(R.id.passportScanProgress);
			View imageLayout = v.findViewById(R.id.passportScanImageLayout);
			iv.setImageResource(R.drawable.passport_scan_placeholder);
			act.setImageResource(R.drawable.passport_scan_add);
			imageLayout.setEnabled(true);
			iv.setVisibility(View.VISIBLE);
			act.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Validation runs first. Unchanged data skips the network and goes straight to the listener.
	 */
	private void proceed() {
		if (!isDataValid()) {
			return;
		}
		
		if (!hasDataChanged()) {
			if (mListener != null) mListener.onNext();
			return;
		}
        
        // Form values go out as strings under these keys; document_type and page_three_id are
        // fixed values.
        final Map<String, String> fields = new HashMap<String, String>();
        
        fields.put("first_name", mFirstNameText.getText().toString());
        fields.put("middle_name", mMiddleNameText.getText().toString());
        fields.put("last_name", mLastNameText.getText().toString());
        fields.put("document_num", mNumberText.getText().toString());
        fields.put("who_issued", mIssuedByText.getText().toString());
        fields.put("when_issued", mIssuedAtText.getText().toString());
        fields.put("document_type", "1");
        // The existing page ids are always sent; new images travel separately as the two
        // ByteLoads.
        fields.put("page_one_id", mPassport.getPage1ID());
        fields.put("page_two_id", mPassport.getPage2ID());
        fields.put("page_three_id", String.valueOf(0));
        
        PageFileLoader pfl = new PageFileLoader(getActivity()) {
            @Override
            protected void onResolvedFiles(List<ByteLoad> resolvedFileByteLoads) {
            	if (resolvedFileByteLoads == null) {
            		Toast.makeText(getActivity(), R.string.passport_not_uploaded, Toast.LENGTH_LONG).show();
            		return;
            	}
            	// Index 0 and 1 follow the argument order of execute below. An entry is null for a
            	// page with no new scan.
            	mApi.updatePassport(fields, resolvedFileByteLoads.get(0), resolvedFileByteLoads.get(1), new DefaultApiUIDelegate(getActivity()) {
            		@Override
            		protected void onSuccess(int newDocID) {
            			if (mListener != null) mListener.onNext();
            		}
            		@Override
            		protected void onError(int type, int code, String description) {
            			Toast.makeText(getActivity(), R.string.passport_not_uploaded, Toast.LENGTH_LONG).show();
            		}
            	});
                
            }

        };
        // The argument order fixes the list positions used in onResolvedFiles.
        pfl.execute(mNewScanPath1, mNewScanPath2);
		
	}
	
	/**
	 * Fields are compared case-insensitively, so changing only the case, such as "abc" to "ABC",
	 * counts as unchanged and is not uploaded. Any pending scan counts as a change. It returns
	 * false while mPassport is null.
	 */
	private boolean hasDataChanged() {
		boolean ret = false;
		if (mPassport != null) {
			if (!mFirstNameText.getText().toString().equalsIgnoreCase(mPassport.getFirstName())) ret = true;
			
			else if (!mLastNameText.getText().toString().equalsIgnoreCase(mPassport.getLastName())) ret = true;
			
			else if (!mMiddleNameText.getText().toString().equalsIgnoreCase(mPassport.getMiddleName())) ret = true;
			
			else if (!mNumberText.getText().toString().equalsIgnoreCase(mPassport.getDocumentNumber())) ret = true;
			
			else if (!mIssuedByText.getText().toString().equalsIgnoreCase(mPassport.getIssuedBy())) ret = true;
			
			else if (!mIssuedAtText.getText().toString().equalsIgnoreCase(mPassport.getIssuedWhen())) ret = true;
			
			else if (mNewScanPath1 != null) ret = true;
			else if (mNewScanPath2 != null) ret = true;
			
		}
		
		return ret;
	}
	
	
	/**
	 * Checks run in form order and stop at the first failure, showing one toast for it. A page
	 * passes if the server already has it or a new file was picked.
	 */
	private boolean isDataValid() {
		boolean ret = false;
		
		if (isInvalidField(mFirstNameText)) showErrorToastForField(R.string.passport_entry_first_name_not_provided);
		
		else if (isInvalidField(mLastNameText)) showErrorToastForField(R.string.passport_entry_last_name_not_provided);
		
		else if (isInvalidField(mMiddleNameText)) showErrorToastForField(R.string.passport_entry_middle_name_not_provided);
		
		else if (isInvalidField(mNumberText)) showErrorToastForField(R.string.passport_entry_number_not_provided);
		
		else if (isInvalidField(mIssuedByText)) showErrorToastForField(R.string.passport_issued_by_not_provided);
		
		else if (isInvalidField(mIssuedAtText)) showErrorToastForField(R.string.passport_issued_on_not_provided);
		
		else if (!mPassport.hasPage1() && mNewScanPath1 == null) showErrorToastForField(R.string.passport_scan1_not_provided);
		else if (!mPassport.hasPage2() && mNewScanPath2 == null) showErrorToastForField(R.string.passport_scan2_not_provided);
		else ret = true;
		
		return ret;
	}
	
	private void showErrorToastForField(int id) {
		showErrorToastForField(getString(id));
	}
	private void showErrorToastForField(String fieldDescription) {
		Toast.makeText(getActivity(), fieldDescription,  Toast.LENGTH_LONG).show();
	}
	
	private boolean isValidField(TextView view) {
    	// All whitespace is removed before measuring, so "   " fails and " a " passes; no other
    	// format is checked.
    	return view.getText().toString().replaceAll("[\\s]", "").length() > 0;
    }
	private boolean isInvalidField(TextView view) {

		return !isValidField(view);
	}
	

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void pickScanChoice(final int whichScan) {
		int numCameras = Camera.getNumberOfCameras();
		
		if (numCameras == 0) {
			pickScanGallery(whichScan);
		} else {
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
			adb.setSingleChoiceItems(new String[] {getString(R.string.passport_scan_camera), getString(R.string.passport_scan_existing)}, -1, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					switch (which) {
						case 0:
							pickScanCam(whichScan);
							break;
						case 1:
							pickScanGallery(whichScan);
							break;
					}
				}
				
			}).create().show();
		}
		
	}
	

	/**
	 * ACTION_GET_CONTENT with CATEGORY_OPENABLE usually returns a content Uri, which
	 * onActivityResult resolves to a path.
	 */
	private void pickScanGallery(int which) {
		Intent photoPickerIntent = new Intent();
		photoPickerIntent.setType("image/*");
		photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
		photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
		int requestCode = 0;
		switch (which) {
			case 1:
				requestCode = PICK_FIRST_SCAN_GALLERY;
				break;
			case 2:
				requestCode = PICK_SECOND_SCAN_GALLERY;
				break;
		}
		startActivityForResult(photoPickerIntent, requestCode);
	}
	
	private void pickScanCam(int which) {
		Intent photoPickup = new Intent();
        photoPickup.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		// saveUri only checks that the cache file can be made; if it cannot, no camera is
		// launched.
		Uri saveUri = getPassportScanUri(which);
		if (saveUri != null) {
			// the camera writes through this app's FileProvider (a file:// Uri throws from Android 7)
			photoPickup.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".passport", getPassportScanFile(which)));
			photoPickup.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	
			int requestCode = 0;
			switch (which) {
				case 1:
					requestCode = PICK_FIRST_SCAN_CAM;
					break;
				case 2:
					requestCode = PICK_SECOND_SCAN_CAM;
					break;
			}
			startActivityForResult(photoPickup, requestCode);
		}
	}
	
	private void pickScan(int which) {
		// Camera.getNumberOfCameras is not available below Gingerbread, so those devices use the
		// package manager's camera feature flag instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			PackageManager pm = getActivity().getPackageManager();
			if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				pickScanChoice(which);
			} else {
				pickScanGallery(which);
			}
		} else {
			pickScanChoice(which);
		}
	}
	
	private void loadPassport() {
		if (mApi != null) {
			// onLeftMainThread shows the spinner, onDataReceived stores the record, and
			// onReturnedToMainThread shows the record or the error view.
			mApi.getPassportData(new ApiDataReceiver<Passport>() {
				
				// Holds the received record until the reply reaches the main thread. It shadows
				// the fragment's field, which is set only by viewPassport.
				private Passport mPassport = null;
				@Override
				public void onLeftMainThread(API api) {
					viewLoading();
				}
				
				@Override
				public void onReturnedToMainThread(API api, boolean success,
						int errorType, String errorDescription) {
					if (getView() == null) return; // left before the reply
					if (success) viewPassport(mPassport);
					else viewError();
				}
				
				@Override
				public void onDataReceived(API api, Passport data) {
					mPassport = data;
					// Pending scans are dropped so that fresh server data is shown, not an older
					// local pick.
					mNewScanPath1 = null;
					mNewScanPath2 = null;
				}

			});
		}
	}
	
	private void loadScan(int which) {
		// A pending local scan for this page takes priority, so no server request is made for it.
		if ((which == 1 && mNewScanPath1 != null) || (which == 2 && mNewScanPath2 != null)) return;
		if (mApi != null) mApi.getPassportScan(which, which == 1 ? mReceiver1 : mReceiver2);
	}
	
	
	private static final String PASSPORT_IMAGES_EXTENSION = ".jpg";
    private static final String PASSPORT_TEMP_IMAGES_FILENAME = "passportTempScan";
	
	/**
	 * Gives a file Uri for the page's cache file; onActivityResult falls back to it when the
	 * camera returns no data.
	 */
	private Uri getPassportScanUri(int which) {
		File file = getPassportScanFile(which);
		return file == null ? null : Uri.fromFile(file);
	}
	
	@SuppressLint("NewApi")
	private File getPassportScanFile(int which) {
		 
		// the app's own cache: the public Pictures directory is not writable under scoped storage (Android 10+)
		File imageStorageDirTmp = new File(getActivity().getCacheDir(), "CalsatraVirtualNumberTmp");
		File ret = null;
		if (! imageStorageDirTmp.exists()) {
			if (! imageStorageDirTmp.mkdirs()) {
				Log.e("PassportFragment", "failed to create directory");
			} else {
				ret = new File(imageStorageDirTmp.getPath() + File.separator + PASSPORT_TEMP_IMAGES_FILENAME + which + PASSPORT_IMAGES_EXTENSION);
			}
		} else ret = new File(imageStorageDirTmp.getPath() + File.separator + PASSPORT_TEMP_IMAGES_FILENAME + which + PASSPORT_IMAGES_EXTENSION);
		
		return ret;
	}

	
	/**
	 * Keeps the bitmap from onDataReceived and shows it once the call returns to the main thread;
	 * a failure shows the empty add placeholder.
	 */
	private class ScanReceiver implements ApiDataReceiver<Bitmap> {

		
		private Bitmap mScan = null;
		private final int mWhich;
		
		ScanReceiver(int which) {
			mWhich = which;
		}
		
		@Override
		public void onLeftMainThread(API api) {
			viewScanProgress(mWhich);
		}

		@Override
		public void onReturnedToMainThread(API api, boolean success,
				int errorType, String errorDescription) {
			if (success) {
				viewScanBitmap(mWhich, mScan);
			} else {
				viewScanError(mWhich);
			}
		}

		@Override
		public void onDataReceived(API api, Bitmap data) {
			mScan = data;
		}

	}
	
    /**
     * Reads each given path into a ByteLoad on a worker thread. The result list keeps argument
     * positions, a null path yields a null entry, and any read error makes the whole result null.
     * It is static, so it holds only the context it was given.
     */
    private static abstract class PageFileLoader extends AsyncTask<String, Void, List<ByteLoad>> {
        private Dialog mProgressDialog;
        private Context mContext;

        public PageFileLoader(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = DialogHelper.getProgressDialog(mContext);
            mProgressDialog.show();
        }

        @Override
        protected List<ByteLoad> doInBackground(String... params) {
            List<ByteLoad> ret = new ArrayList<ByteLoad>();
            for (String filePath : params) {
            	if (filePath != null) {
		            if (!filePath.startsWith("file://")) filePath = "file://" + filePath;
		            // Bytes are gathered in 1024-byte chunks into a List<Byte> and then copied
		            // into an exact-size array.
		            List<Byte> imageByteList = new ArrayList<Byte>();
		            try (InputStream imageStream = mContext.getContentResolver().openInputStream(Uri.parse(filePath))) {
		                byte[] buffer = new byte[1024];
		                int len;
		                while ((len = imageStream.read(buffer)) != -1) {
		                    for (int j = 0; j < len; j++)
		                        imageByteList.add(buffer[j]);
		                }
		            } catch (Exception e){
		                Log.w("PassportFragment", "error");
		                e.printStackTrace();
		                return null; // a page that cannot be read is not sent as an empty one
		            }
		            byte[] pageFile = new byte[imageByteList.size()];
		            Iterator<Byte> imageByteListIterator = imageByteList.iterator();
		            int i = 0;
		            while (imageByteListIterator.hasNext()) {
		                pageFile[i] = imageByteListIterator.next();
		                i++;
		            }
		
		            String fileName = filePath.replaceFirst(".*[/](.*)", "$1");
		            ByteLoad pageBL = new ByteLoad(pageFile, fileName);
		            ret.add(pageBL);
            	} else {
            		ret.add(null);
            	}
            }
            return ret;
        }

        @Override
        protected void onPostExecute(List<ByteLoad> resolvedFileByteLoads) {
            super.onPostExecute(resolvedFileByteLoads);
            // The dialog is dismissed before the callback, so a toast or new request starts with
            // no progress dialog on screen.
            mProgressDialog.dismiss();
            onResolvedFiles(resolvedFileByteLoads);
        }

        /* Override this method in anonymous class with what you want to do next; the list is null
         * when a page file could not be read */

        protected abstract void onResolvedFiles(List<ByteLoad> resolvedFileByteLoads);
    }

}
