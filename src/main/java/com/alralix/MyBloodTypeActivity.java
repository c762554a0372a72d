/*
 * Lets the user pick their own blood type from a single-choice list, which is preselected from the
 * saved "blood_type" preference. Confirm requires a choice, then uploadMyBloodType finds the
 * server row for the saved Facebook id, creates one if none exists, and saves the type.
 * saveCallback then hides the loading dialog, stores the type locally and closes the screen.
 */
package com.alralix;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.alralix.util.BloodTypePreferenceManager;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.List;

public class MyBloodTypeActivity extends BaseActivity {
	ListView listBloodType;
	Button btnConfirm;
	
	/**
	 * The list rows follow this array's order, so a row position indexes it directly.
	 */
	String[] bloodTypes = new String[]{"A+", "A-", "B+", "B-", "AB+", "AB-", "O+", "O-"};
	
	String myBloodType = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_bloodtype);
		initUI();
	}
	
	void initUI(){
		listBloodType = (ListView) findViewById(R.id.listBloodType);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, bloodTypes);
		listBloodType.setAdapter(adapter);
		
		// An empty stored value leaves every row unchecked. A stored value not found in bloodTypes
		// does too.
		myBloodType = BloodTypePreferenceManager.getString("blood_type", ""); 
		if (!myBloodType.equals("")){
			for (int i=0 ; i < bloodTypes.length ; i++){
				if (bloodTypes[i].equals(myBloodType)){
					listBloodType.setItemChecked(i, true);
				}
			}
		}
		
		listBloodType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only a tap updates the choice. Without one, the value loaded from preferences is
				// what gets uploaded.
				myBloodType = bloodTypes[position];				
			}
		});
		
		btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (myBloodType.equals("")){
					Toast.makeText(MyBloodTypeActivity.this, "Please choose a blood Type!", Toast.LENGTH_SHORT).show();
				}
				else{
					uploadMyBloodType();
				}
			}
		});
	}
	
	/**
	 * Runs when the server has answered the save. Only a stored row is reported as a success, kept
	 * in preferences and closes the screen.
	 */
	SaveCallback saveCallback = new SaveCallback() {
		@Override
		public void done(ParseException e) {
			showLoadingDialog(false);
			if (e == null){
				Toast.makeText(MyBloodTypeActivity.this, "Set BloodType Success!", Toast.LENGTH_SHORT).show();
				BloodTypePreferenceManager.setString("blood_type", myBloodType);
				finish();
			}
			else{
				showErrorDialog(e.getMessage());
			}
		}
	};
	
	public void uploadMyBloodType(){
		
		showLoadingDialog(true);
		new Thread(new Runnable() {
			@Override
			public void run() {				
				try{
					// Looks up rows whose "facebookid" equals the saved user id. An empty saved id
					// is queried as it is.
					final ParseQuery<ParseObject> query = ParseQuery.getQuery("BloodTypeData");
					query.whereEqualTo("facebookid", BloodTypePreferenceManager.getString("facebook_user_id", ""));
					// saveCallback reports the outcome once the server has answered the save.
					query.findInBackground(new FindCallback<ParseObject>() {
						@Override
						public void done(List<ParseObject> rows, ParseException e) {
							if (e == null){
								// With no matching row, a new one is created with the id, user
								// name and type.
								if (rows.size() == 0){
									ParseObject bloodTypeData = new ParseObject("BloodTypeData");
									bloodTypeData.put("facebookid", BloodTypePreferenceManager.getString("facebook_user_id", ""));
									bloodTypeData.put("username", BloodTypePreferenceManager.getString("user_name", ""));
									bloodTypeData.put("bloodtype", myBloodType);
									bloodTypeData.saveInBackground(saveCallback);
								}
								else{
									// When several rows match, only the first one returned has its
									// blood type updated.
									ParseObject bloodTypeData = rows.get(0);
									bloodTypeData.put("bloodtype", myBloodType);
									bloodTypeData.saveInBackground(saveCallback);
								}
							}
							else{
								showLoadingDialog(false);
								showErrorDialog(e.getMessage());
							}
						}
					});
				}catch(Exception ex){
					// Only errors thrown while building or starting the query reach this handler.
					// Failures reported by the query itself are handled in its callback.
					showErrorDialog(ex.getMessage());
				}
			}
		}).start();
	}
}
