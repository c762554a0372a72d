/*
 * Serves as the app's home screen. Eight blood-type buttons open BloodTypeActivity with the chosen
 * type. Other buttons open the own-type and request screens, open the store page, post to the
 * user's feed, or start a credit purchase. Billing setup starts in onCreate, and a successful
 * setup chains into an inventory query that consumes any credit purchases already owned. A
 * purchase runs buyItemN, then launchPurchaseFlow, then onActivityResult (which hands the result
 * to mHelper), then mPurchaseFinishedListener, then consumeAsync.
 */
package com.alralix;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.alralix.billing.IabException;
import com.alralix.billing.IabHelper;
import com.alralix.billing.IabResult;
import com.alralix.billing.Inventory;
import com.alralix.billing.Purchase;
import com.alralix.util.GlobalUtils;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class MainActivity extends BaseActivity {

	Button btn_myBloodType, btn_bloodTypeRequest;
	Button btn_a_plus, btn_b_plus, btn_ab_plus, btn_o_plus;
	Button btn_a_minus, btn_b_minus, btn_ab_minus, btn_o_minus;
	Button btnLike, btnRate, btnDonate;
	
	 // The helper object
    private IabHelper mHelper = null;
    /**
     * Set to true when a purchase flow is launched or a batch consume starts. Cleared when a
     * purchase fails and at the end of onConsumeMultiFinished.
     */
    boolean isInAppBilling = false;
    public int user_credit;
    
    private String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	
    // SKUs for the consumable credit products
    private String SKU_CREDIT_10 = "credit_10";
    private String SKU_CREDIT_30 = "credit_30";
    private String SKU_CREDIT_70 = "credit_70";
    private String SKU_CREDIT_300 = "credit_300";
    
    /**
     * These are the developer payloads sent with each purchase, and they start empty. The
     * inventory query replaces the first three with the payload of an owned purchase of the
     * matching SKU, so a later buy of that SKU reuses it.
     */
    private String PAYLOAD_10 = "";
    private String PAYLOAD_30 = "";
    private String PAYLOAD_70 = "";
    private String PAYLOAD_300 = "";
	
	/**
	 * Written only by the setup callback in initIABSetup. Each buyItem method checks it and shows
	 * a connection error instead of launching a purchase while it is false.
	 */
	private boolean setup_successed = false;

    private boolean pendingPublishReauthorization = false;
    /**
     * The permission a feed post needs. shareMessage and onActivityResult both test the session's
     * granted permissions against this list with isSubsetOf.
     */
    public static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");
	  	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        GlobalUtils.init(this);
        initUI();
        // Any exception thrown while starting billing setup is swallowed so the screen still
        // opens. setup_successed then stays false, and every purchase attempt shows the connection
        // error.
        try{
        	initIABSetup();
        }
        catch(Exception exc){
			
        }	
    }

    /**
     * Opens the detail screen for one type, passing the string (for example "AB-") under the extra
     * key "BloodType".
     */
    void viewBloodType(String blood_type){
    	Intent i = new Intent(this, BloodTypeActivity.class);
    	i.putExtra("BloodType", blood_type);
		startActivity(i);		
    }
      
    /**
     * Binds each button of activity_main by id. The eight blood-type buttons differ only in the
     * string they pass to viewBloodType.
     */
    void initUI(){
    	btn_myBloodType = (Button) findViewById(R.id.btnMyBloodType);
    	btn_myBloodType.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, MyBloodTypeActivity.class);
				startActivity(i);
			}
		});
    	
    	btn_bloodTypeRequest = (Button) findViewById(R.id.btnBloodTypeRequest);
    	btn_bloodTypeRequest.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, BloodTypeRequestActivity.class);
				startActivity(i);
			}
		});
    	
        btn_a_plus = (Button) findViewById(R.id.btn_a_plus);
        btn_a_plus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				viewBloodType("A+");				
			}
		});
        
        btn_b_plus = (Button) findViewById(R.id.btn_b_plus);
        btn_b_plus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				viewBloodType("B+");
			}
		});
        
        btn_ab_plus = (Button) findViewById(R.id.btn_ab_plus);
        btn_ab_plus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				viewBloodType("AB+");
			}
		});
        
        btn_o_plus = (Button) findViewById(R.id.btn_o_plus);
        btn_o_plus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				viewBloodType("O+");
			}
		});
        
        btn_a_minus = (Button) findViewById(R.id.btn_a_minus);
        btn_a_minus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				viewBloodType("A-");				
			}
		});
        
        btn_b_minus = (Button) findViewById(R.id.btn_b_minus);
        btn_b_minus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				viewBloodType("B-");
			}
		});
        
        btn_ab_minus = (Button) findViewById(R.id.btn_ab_minus);
        btn_ab_minus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				viewBloodType("AB-");
			}
		});
        
        btn_o_minus = (Button) findViewById(R.id.btn_o_minus);
        btn_o_minus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				viewBloodType("O-");
			}
		});
        
        btnLike = (Button) findViewById(R.id.btnLike);
        btnLike.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareMessage();				
			}
		});
        
        
        btnRate = (Button) findViewById(R.id.btnRate);
        btnRate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
								
			}
		});
        
        btnDonate = (Button) findViewById(R.id.btnDonate);
        btnDonate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog's choice is acted on when the dialog is cancelled. A getDialogResult
				// of 1, 5 or 10 starts the 10, 30 or 70 credit purchase, and any other value does
				// nothing.
				final ConfirmDialog dlg = new ConfirmDialog(MainActivity.this);
				
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface d) {
						switch(dlg.getDialogResult()){
						case 1:
							buyItem10();
							break;
						case 5:
							buyItem30();
							break;
						case 10:
							buyItem70();
							break;
						default:
							break;
						}
					}
				});
				// Stops a tap outside the dialog from cancelling it, so the cancel listener, and
				// with it a purchase, is not reached that way.
				dlg.setCanceledOnTouchOutside(false);
				dlg.show();				
			}
		});
        
        // Looks up btnRate again and replaces the empty listener set above. A tap now opens the
        // store page through an ACTION_VIEW intent.
        btnRate = (Button) findViewById(R.id.btnRate);
        btnRate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.alralix"));
				startActivity(intent);
			}
		});
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The billing helper gets the first chance at the result. Anything it does not claim goes
    	// to the Facebook session, and sharing is retried once the session holds the publish
    	// permission. That retry is how a post continues after a permission request is granted.
    	if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
    		super.onActivityResult(requestCode, resultCode, data);
        	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        	// This runs for every result the billing helper does not claim. A new post is
        	// therefore sent whenever the session already holds the publish permission at that
        	// point.
        	if (isSubsetOf(PUBLISH_PERMISSIONS, Session.getActiveSession().getPermissions()))
        		shareMessage();
        }
    }      

    /**
     * With an opened session, shows the loading dialog and posts a promotional message to the
     * user's feed. If the publish permission is missing, it requests it and stops.
     * onActivityResult calls this method again once that request is granted.
     */
    void shareMessage(){
		Session session = Session.getActiveSession();
		if  (session.isOpened()) 	{ 
			showLoadingDialog(true);
			if (session != null){
		    	List<String> permissions = session.getPermissions();
		        // Requesting the permission starts a separate flow whose result arrives in
		        // onActivityResult. The loading dialog is hidden here because this call sends no
		        // post.
		        if (!isSubsetOf(PUBLISH_PERMISSIONS, permissions)) {
		            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PUBLISH_PERMISSIONS);
		            session.requestNewPublishPermissions(newPermissionsRequest);
		            showLoadingDialog(false);
		            return;
		        }
		    }
		     
			Bundle params = new Bundle();
			String long_link = "App Store: https://itunes.apple.com/app/id828922762\nGoogle Play Store: https://play.google.com/store/apps/details?id=com.alralix";
			params.putString("message",
				"Download the app BLOOD TYPE for free, share your blood type and get the blood types of all your Facebook friends with a single click. Now available on Apple Store & Google Play\n" + long_link);
		    params.putString("name", "BloodType App on Google Play Store");
		    params.putString("description", "Like our page");
		    params.putString("link", "https://www.facebook.com/pages/Blood-Types/520629384724294");
		    
		    // Posts the message, name, description and link as a POST to the "me/feed" graph path.
		    // requestCallback reports the outcome.
		    Request request = new Request(session, "me/feed", params, HttpMethod.POST, requestCallback);
		
		    // The request runs as an asynchronous task, so shareMessage returns before the post
		    // completes.
		    RequestAsyncTask task = new RequestAsyncTask(request);
		    task.execute();
		}
    }

    /**
     * Hides the loading dialog first in every case, then shows a short toast. The toast says
     * "Request Completed" when there is no error, or shows the server's error message. An
     * exception thrown while reporting is shown as a toast as well.
     */
    Request.Callback requestCallback = new Request.Callback(){
    	@Override
    	public void onCompleted(Response response) {
    		showLoadingDialog(false);
    		try {
    			FacebookRequestError error = response.getError();
    			if (error == null) {
    				Toast.makeText(MainActivity.this, "Request Completed", Toast.LENGTH_SHORT).show();
    			} else {
    				Toast.makeText(MainActivity.this, error.getErrorMessage(), Toast.LENGTH_SHORT).show();
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    			Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
    		}
    	}

    };
    
    
    // Listener that's called when we finish querying the items we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // On a successful query, collects owned purchases of the 10, 30 and 70 credit SKUs and
        // records each one's developer payload. It then consumes all of them in one consumeAsync
        // call, whose results go to mConsumeMultiFinishedListener.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Is it a failure?
            if (result.isFailure()) {
                showErrorDialog("Failed to query inventory. Please Retry it later.");
                return;
            }
            else{
            	try{
            		Purchase purchase;
            		List<Purchase> listPurchase = new ArrayList<Purchase>();
            		if(inventory.hasPurchase(SKU_CREDIT_10)){
            			purchase = inventory.getPurchase(SKU_CREDIT_10);
            			if(purchase != null){
            				listPurchase.add(purchase);
            				PAYLOAD_10 = purchase.getDeveloperPayload();
            			}
            		}
            		if(inventory.hasPurchase(SKU_CREDIT_30)){
            			purchase = inventory.getPurchase(SKU_CREDIT_30);
            			if(purchase != null){
            				listPurchase.add(purchase);
            				PAYLOAD_30 = purchase.getDeveloperPayload();
            			}
            		}
            		if(inventory.hasPurchase(SKU_CREDIT_70)){
            			purchase = inventory.getPurchase(SKU_CREDIT_70);
            			if(purchase != null){
            				listPurchase.add(purchase);
            				PAYLOAD_70 = purchase.getDeveloperPayload();
            			}
            		}
            		// When nothing is owned, no consume starts and isInAppBilling keeps its
            		// current value.
            		if(listPurchase.size() > 0){
            			isInAppBilling = true;
                		mHelper.consumeAsync(listPurchase, mConsumeMultiFinishedListener);
            		}
            	}
    			catch(Exception ex){
    				if(ex instanceof IabException){
    					GlobalUtils.showMessage(((IabException)ex).getResult().getMessage(), true);
    				}
    				else if(ex != null){
    					String message = ex.getMessage();
    					if(message == null)
    						message = "Google In app billing Error";
    					GlobalUtils.showMessage(message, true);
    				}
    				// flagEndAsync clears the helper's in-progress mark, so later async billing
    				// calls are not refused after this failure.
    				mHelper.flagEndAsync();
    			}            	
            }
        }
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
    		new IabHelper.OnIabPurchaseFinishedListener() {
        // On failure, clears isInAppBilling and shows the SKU with the result message. On success
        // for the 10, 30 or 70 credit SKU, shows the same message and consumes the purchase
        // through mConsumeFinishedListener. A success for any other SKU is neither reported nor
        // consumed.
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
        	try{
        		if (result.isFailure()) {
        			isInAppBilling = false;
        			GlobalUtils.showMessage("Purchase: " + info.getSku() + ":" + result.getMessage(), true);
        			return;
        		}
        		else{
        			if(info.getSku().equals(SKU_CREDIT_10)){
    					GlobalUtils.showMessage("Purchase: " + info.getSku() + ":" + result.getMessage(), true);
    					mHelper.consumeAsync(info, mConsumeFinishedListener);
    				}
        			else if(info.getSku().equals(SKU_CREDIT_30)){
        				GlobalUtils.showMessage("Purchase: " + info.getSku() + ":" + result.getMessage(), true);
    					mHelper.consumeAsync(info, mConsumeFinishedListener);
    				}
        			else if(info.getSku().equals(SKU_CREDIT_70)){
        				GlobalUtils.showMessage("Purchase: " + info.getSku() + ":" + result.getMessage(), true);
    					mHelper.consumeAsync(info, mConsumeFinishedListener);
    				}
        		}
        	}
        	catch(Exception ex){
        		// Shared error path: an IabException shows its result message, and any other
        		// exception shows its own message or a fixed fallback text when that message is
        		// null.
        		if(ex instanceof IabException){
    				GlobalUtils.showMessage(((IabException)ex).getResult().getMessage(), true);
    			}
    			else if(ex != null){
    				String message = ex.getMessage();
    				if(message == null)
    					message = "Google In app billing Error";
    				GlobalUtils.showMessage(message, true);
    			}
        		mHelper.flagEndAsync();
        	}
        }        
    };
	
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	
        }
    };
    
    // Called when consumption is complete
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        // Results are matched to purchases by index, so results.get(i) belongs to
        // purchases.get(i). Each pair is shown as "Consume: sku:message". isInAppBilling is
        // cleared afterwards whether or not reporting threw.
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
        	try{
    			for(int i=0;i<results.size(); i++){
    				IabResult item = results.get(i);
    				GlobalUtils.showMessage("Consume: " + purchases.get(i).getSku() + ":" + item.getMessage(), true);
    			}
        	}
        	catch(Exception ex){
        		if(ex instanceof IabException){
        			GlobalUtils.showMessage(((IabException)ex).getResult().getMessage(), true);
        		}
        		else if(ex != null){
        			String message = ex.getMessage();
        			if(message == null)
        				message = "Google In app billing Error";
        			GlobalUtils.showMessage(message, true);
        			}
        		mHelper.flagEndAsync();
        	}
        	isInAppBilling = false;
        }
    };
	
    /**
     * Creates the helper with the public key, enables its debug log, and starts setup
     * asynchronously. Only a successful setup sets setup_successed and queries the inventory, so
     * owned credit purchases are consumed at start-up. A failed setup is logged and shown as a
     * long toast.
     */
    public void initIABSetup(){
    	mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(true, "In App billing");
		
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d("setup billing", "Setup Billing is failed");
                    Log.e("reason", result.getMessage());
                    Toast.makeText(MainActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
                    setup_successed = false;
                }
                else
                {
                	setup_successed = true;
                    //query all inventory
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            }
        });    			
    }
    
    /**
     * Launches the purchase flow for the 10-credit SKU with request code 10001 and PAYLOAD_10. The
     * result returns through onActivityResult to mPurchaseFinishedListener.
     */
    public void buyItem10(){
    	if(!setup_successed)
    		showErrorDialog("Server connection is failed.");
    	else{
    		isInAppBilling = true;
    		try{	
    			mHelper.launchPurchaseFlow(this, SKU_CREDIT_10, 10001, 
    					mPurchaseFinishedListener, PAYLOAD_10);
    	    }
    		catch(Exception ex){
    			if(ex instanceof IabException){
    				GlobalUtils.showMessage(((IabException)ex).getResult().getMessage(), true);
    			}
    			else if(ex != null){
    				String message = ex.getMessage();
    				if(message == null)
    					message = "Google In app billing Error";
    				GlobalUtils.showMessage(message, true);
    			}
    	    	mHelper.flagEndAsync();
    		}
    	}    	
    }
    
    /**
     * Same as buyItem10, but for the 30-credit SKU with request code 10002 and PAYLOAD_30.
     */
    public void buyItem30(){
    	if(!setup_successed)
    		showErrorDialog("Server connection is failed.");
    	else{
    		isInAppBilling = true;
    		try{	
    			mHelper.launchPurchaseFlow(this, SKU_CREDIT_30, 10002, 
    					mPurchaseFinishedListener, PAYLOAD_30);
    	    }
    		catch(Exception ex){
    			if(ex instanceof IabException){
    				GlobalUtils.showMessage(((IabException)ex).getResult().getMessage(), true);
    			}
    			else if(ex != null){
    				String message = ex.getMessage();
    				if(message == null)
    					message = "Google In app billing Error";
    				GlobalUtils.showMessage(message, true);
    			}
    	    	mHelper.flagEndAsync();
    		}
    	}
    }
    
    /**
     * Same as buyItem10, but for the 70-credit SKU with request code 10003 and PAYLOAD_70.
     */
    public void buyItem70(){
    	if(!setup_successed)
    		showErrorDialog("Server connection is failed.");
    	else{
    		isInAppBilling = true;
    		try{	
    			mHelper.launchPurchaseFlow(this, SKU_CREDIT_70, 10003, 
    					mPurchaseFinishedListener, PAYLOAD_70);
    	    }
    		catch(Exception ex){
    			if(ex instanceof IabException){
    				GlobalUtils.showMessage(((IabException)ex).getResult().getMessage(), true);
    			}
    			else if(ex != null){
    				String message = ex.getMessage();
    				if(message == null)
    					message = "Google In app billing Error";
    				GlobalUtils.showMessage(message, true);
    			}
    	    	mHelper.flagEndAsync();
    		}
    	}
    }
    
    /**
     * Same as buyItem10, but for the 300-credit SKU with request code 10004 and PAYLOAD_300.
     */
    public void buyItem300(){
    	if(!setup_successed)
    		showErrorDialog("Server connection is failed.");
    	else{
    		isInAppBilling = true;
    		try{	
    			mHelper.launchPurchaseFlow(this, SKU_CREDIT_300, 10004, 
    					mPurchaseFinishedListener, PAYLOAD_300);
    	    }
    		catch(Exception ex){
    			if(ex instanceof IabException){
    				GlobalUtils.showMessage(((IabException)ex).getResult().getMessage(), true);
    			}
    			else if(ex != null){
    				String message = ex.getMessage();
    				if(message == null)
    					message = "Google In app billing Error";
    				GlobalUtils.showMessage(message, true);
    			}
    	    	mHelper.flagEndAsync();
    		}
    	}
    }
    
    /**
     * Returns false at the first string of subset missing from superset, otherwise true. An empty
     * subset gives true. With PUBLISH_PERMISSIONS, it checks only that "publish_actions" is in the
     * granted list.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }
}
