/*
 * Shows a searchable list of Wi-Fi networks with an "all networks" tab and a favorites tab, plus
 * pull-to-refresh. When online, loadNetworks sends a GetWiFiNets request through WebAPIAsync.
 * parseNetworks splits the reply into networkRows, and networkHandler turns each row into a
 * NetworkItem and attaches a fresh NetworkAdapter. When offline, the same items are built from the
 * local NwTable on a worker thread and handed to the UI thread. Each item is marked as a favorite
 * by scanning the favorites cursor, through the shared static favoriteState. A picked contact's
 * phone number is normalized and passed to the static selectionListener.
 */
package com.ralrofen.mobile.nc.app.wifi_service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrofen.mobile.nc.app.App;
import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;
import com.ralrofen.mobile.nc.app.web.WebListener;


import java.util.ArrayList;

import app.util.NcDatabaseHelper;
import app.util.WebServiceClient;

public class Wifi_PaymentActivity extends AppCompatActivity {
    /**
     * Read once in onCreate to set the title text, so it must be assigned before the activity
     * starts.
     */
    public static String pageTitle;
    private String[] columnValues;
    LinearLayout mainLayout;
    private RecyclerView recyclerView;
    private SearchView searchView;
    private Fav_Fragment favFragment;
    private Toolbar toolbar;
    private Button resetButton;
    private ArrayList<NetworkItem> networkItems;
    private String[] currentRow;
    private String[][] networkRows;
    private NetworkAdapter networkAdapter;
    private NcDatabaseHelper dbHelper;
    /**
     * Scratch value overwritten for every row: "2" when the row's network ID matches a stored
     * favorite, otherwise "1". It is passed as the last NetworkItem argument.
     */
    private static String favoriteState = "1";
    /**
     * Must be set through setSelectionListener before a contact-pick result arrives, because
     * onActivityResult calls it directly.
     */
    private static OnPhoneSelectedListener selectionListener;
    public static void setSelectionListener(OnPhoneSelectedListener listener) {
        selectionListener = listener;
    }
    CardView wifiButtonCard, favoriteButtonCard;

    TextView titleText;
    TextView favTextView;
    TextView allNetworksTextView;
    ImageView favImageView;
    ImageView allNetworksImageView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private boolean loading = false;

	// Builds the network list from the parsed rows and attaches the adapter
	@SuppressLint("HandlerLeak")
	private final Handler networkHandler = new Handler() {
		@SuppressLint("Range")
		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void handleMessage(Message msg) {
			if (networkRows != null) {
				try {
					// An empty row array leaves the list and adapter as they are.
					if (networkRows.length <= 0) {
						return;
					}
					for (String[] row : networkRows) {
						currentRow = new String[row.length];
						int index = 0;
						for (String value : row) {
							currentRow[index++] = value;
						}

						// The governorate lookup needs both the province code and the governorate
						// code, while the province lookup needs only the first.
						String prov = dbHelper.getAdministrationName("PROV", row[3], "");
						String edra = dbHelper.getAdministrationName("GOV", row[3], row[4]);

						try {
							// The favorites cursor is queried again for each row. The state stays
							// "1" until a match breaks the loop: with favorite IDs "12","40" and
							// row ID "40", it is "1" after the first entry, then "2" and the loop
							// stops.
							favCursor = dbHelper.getFavoriteNetworks();
							if (favCursor != null && favCursor.getCount() > 0) {
								while (favCursor.moveToNext()) {
									String favnetId = favCursor.getString(favCursor.getColumnIndex("FavNwID"));
									if (favnetId.equals(row[0])) {
										favoriteState = "2";
										break;
									} else {
										favoriteState = "1";
									}
								}
							} else {
								favoriteState = "1";
							}
							if (favCursor != null) favCursor.close();
						} catch (Exception e) {
							Log.v("DaNa", e.getMessage());
						}

						// The " - " suffixes are concatenated for display by the adapter. The
						// stored ID is trimmed.
						networkItems.add(new NetworkItem(row[1], row[0].trim(), prov + " - ", edra + " - ", row[2], "", 1, false, favoriteState));
					}
					// A new adapter is built over the whole networkItems list, so callers clear
					// the list first to avoid duplicates.
					networkAdapter = new NetworkAdapter(context, networkItems, itemClickListener);

					recyclerView.setLayoutManager(new LinearLayoutManager(context));
					recyclerView.setAdapter(networkAdapter);
				} catch (Exception e) {
					// Any failure while building items is shown to the user as a toast with the
					// exception message.
					Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}
	};

    /**
     * Rows are separated by "::" and columns by "!!". The Handler binds to the looper of the
     * thread that calls this method, so that thread must have one.
     */
    @SuppressLint("HandlerLeak")
    private void parseNetworks(final String networks) {
        final Handler handler = new Handler() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
			public void handleMessage(Message msg) {

				// Reset first, so an empty reply leaves networkRows null and networkHandler is
				// never triggered.
				networkRows = null;
				// Nothing to parse when no networks are returned
				if (!networks.equals("")) {

					String[] rows = networks.split("::");
					if (rows.length > 0) {
						// The six-column inner arrays are replaced by the split results below, so
						// each row's length is whatever split returns.
						networkRows = new String[rows.length][6];
						int index = 0;
						for (String row : rows) {
							// Appending "!!0" stops split from dropping a trailing empty column.
							// For example, "5!!Net!!St!!1!!" becomes ["5","Net","St","1","","0"],
							// so row[4] still exists.
							String[] cols = (row+"!!0").split("!!");
							networkRows[index++] = cols;
						}
						// Send an empty message to the main thread handler to process all the networks (adapter array)
						networkHandler.sendEmptyMessage(0);
					}
				}
			}
		};

		// The worker only sleeps 1 ms and then posts. The parsing itself runs on the handler's
		// thread, not on this worker.
		new Thread() {
			@Override
			public void run() {
				// Slight delay
				try {
					sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * Clears the current items before reloading and switches the view from the favorites fragment
	 * back to the main list.
	 */
	private void showAllNetworks(View view){
		networkItems.clear();
		mainLayout.setVisibility(View.VISIBLE);
		favFragment.setVisibility(View.GONE);
		loadNetworks();
	}
	/**
	 * When offline, the spinner has to be stopped here because no request will reach onResult to
	 * stop it.
	 */
	private void onRefreshNetworks() {
		if (WebServiceClient.isActiveNetworkConnected(context)) {
			// Clear
			networkItems.clear();
			// Fetch
			fetchNetworks();
		}else{
			swipeRefreshLayout.setRefreshing(false);
			Toast.makeText(context,
					"لا يوجد اتصال بالانترنت",
					Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Used only by networkHandler to scan favorites row by row.
	 */
	Cursor favCursor = null;
	@SuppressLint("Range")
	private void loadNetworks() {
			favTextView.setTextColor(getResources().getColor(R.color.app_color));
			favImageView.setColorFilter(ContextCompat.getColor(context,R.color.app_color));

			wifiButtonCard.setCardBackgroundColor(getResources().getColor(R.color.app_color));
			favoriteButtonCard.setCardBackgroundColor(getResources().getColor(R.color.WhiteSmoke));
			allNetworksTextView.setTextColor(getResources().getColor(R.color.WhiteSmoke));
			allNetworksImageView.setColorFilter(ContextCompat.getColor(context,R.color.WhiteSmoke));

			try {
				if (WebServiceClient.isActiveNetworkConnected(context)){
					WebServiceClient.showProgress(context);
					fetchNetworks();
				}else{
					// Offline: load the networks from the local database
					new Thread() {
						@Override
						public void run() {
							String query = "SELECT * FROM NwTable ";
							// The query and row reads run on this worker thread. The results reach
							// the UI only through runOnUiThread.
							final Cursor database = dbHelper.runQuery(query);

							try {
								if (database == null) {
									runOnUiThread(() -> Toast.makeText(context, context.getResources().getString(R.string.db_misseddb), Toast.LENGTH_LONG).show());
									return;
								}
								if (database.getCount() > 0) {
									// Items are collected in a local list, so networkItems is only
									// changed on the UI thread.
									final ArrayList<NetworkItem> loadedItems = new ArrayList<>();
									while (database.moveToNext()) {
										columnValues = new String[database.getColumnCount()];
										// Iterate through the column names to extract each of the rows value
										for (int i = 0; i < database.getColumnCount(); i++) {
											// If the field type is a blob
											if (database.getType(i) == 4) {
												byte[] data = database.getBlob(i);
												columnValues[i] = new String(data);
											} else {
												columnValues[i] = String.valueOf(database.getString(i));
											}
										}

										String prov = dbHelper.getAdministrationName("PROV", database.getString(database.getColumnIndex("NwProv")), "");
										String edra = dbHelper.getAdministrationName("GOV", database.getString(database.getColumnIndex("NwProv")), database.getString(database.getColumnIndex("NwGov")));

										try {
											Cursor favorites = dbHelper.getFavoriteNetworks();
											if (favorites !=null && favorites.getCount() > 0){
												while (favorites.moveToNext()) {
													String favnetId = favorites.getString(favorites.getColumnIndex("FavNwID"));
													// The match here compares against the trimmed NwID.
													if (favnetId.equals(database.getString(database.getColumnIndex("NwID")).trim())) {
														favoriteState = "2";
														break;
													} else {
														favoriteState = "1";
													}
												}
											}else{
												favoriteState = "1";
											}
											if (favorites != null) favorites.close();
										}catch (Exception e) {
											Log.v("DaNa", e.getMessage());
										}


										loadedItems.add(new NetworkItem(database.getString(database.getColumnIndex("NwName")), database.getString(database.getColumnIndex("NwID")).trim(), prov+" - ",edra+" - ", database.getString(database.getColumnIndex("NwAdrss")),"",1, false,favoriteState ));
									}
									// Set the adapter with the network list on the UI thread
									runOnUiThread(() -> {
										// Items are appended, not replaced, so callers must clear
										// networkItems beforehand.
										networkItems.addAll(loadedItems);
										networkAdapter = new NetworkAdapter(context,networkItems,itemClickListener);

										recyclerView.setLayoutManager(new LinearLayoutManager(context));
										recyclerView.setAdapter(networkAdapter);
									});

								}
							} catch (Exception e) {
								// On an exception the cursor is closed here and the method
								// returns, skipping the second close below.
								Log.v("EXP",e.getMessage());
								database.close();
								return;
							}
							try {
								database.close();
							} catch (Exception e) {
								Log.v("EXP",e.getMessage());
							}

						}
					}.start();

				}

			} catch (Exception e) {
				Log.v("wifiExp",e.getMessage());
			}

	}
	/**
	 * The user token joins the token key, a timestamp, the command name and the device info, with
	 * the separator resource between them. The operation token is empty.
	 */
	private void fetchNetworks() {
		String seperator = context.getResources().getString(R.string.smstext_parser);

		String userToken = WebAPIAsync.tokenKey + seperator + WebAPIAsync.touchTimestamp() + seperator + "GetWiFiNets" + seperator
				+ Crypto.getDeviceInfo(context);
		String operationToken = "";
		// Post command
		requestWebService("0", userToken, operationToken);
	}
	// Calls the Android web service
	private void requestWebService(String wifiType, String usrTokn, String oprtTokn) {


		try {
			// Prepare the parameters for the asynchronous task
			String URL = WebServiceClient.sessionId;
			String USER = "UserID;"+ WebAPIAsync.oid;
			String USER_TOKEN = "UserToken;"+ Crypto.encrypt(usrTokn, WebAPIAsync.decryptKey);
			String OPERATION_TOKEN = "OperationToken;"+ Crypto.encrypt(oprtTokn, WebAPIAsync.decryptKey);

			// Perform the asynchronous task
			try {

				WebAPIAsync asyncTask = new WebAPIAsync(new WebListener() {
					@Override
					public void onResult(String s, String d) {

						// The progress dialog is dismissed on every reply, whatever its status.
						WebServiceClient.dismissProgress();
						String seperator =  context.getResources().getString(R.string.smstext_parser);
						// Parse the returned values
						String[] parts = d.split(seperator, -1);

						swipeRefreshLayout.setRefreshing(false);

						// OK and HOLD are both treated as success and compared without regard to
						// case. parts[1] carries the network list, and isFound records whether any
						// network came back.
						if (parts[0].toUpperCase().equals("OK") || parts[0].toUpperCase().equals(("HOLD"))) {
							// In case if the networks were not returned for any reason
							if (parts[1].equals("") || parts[1].length() <= 0) {
								// Passed, but the networks were not retrieved
								WebAPIAsync.showMessageDialog(context,"لم يتم اضافة اي شبكة الى النظام الرجاء إضافة شبكة جديدة او التواصل مع مدير النظام  ",context.getResources().getString(R.string.act_warning));
								App.storage.putBoolean("isFound",false);
							} else {
								// Parse the networks
								parseNetworks(parts[1]);

								App.storage.putBoolean("isFound",true);
							}
						} else if (parts[0].toUpperCase().equals("ERROR")) {

							// Show an error message
							WebAPIAsync.showMessageDialog(context, parts[2], context.getResources().getString(R.string.act_error));

						}

					}

					@Override
					public void onStart2(String s) {
					}

					@Override
					public void onCancel2() {

					}
				});
				// The argument order is URL, user ID, user token, operation token.
				asyncTask.execute(URL, USER,USER_TOKEN,OPERATION_TOKEN);



			} catch (Exception ex) {
				ex.printStackTrace();
				WebAPIAsync.showMessageDialog(context, ex.getMessage(), context.getResources().getString(R.string.act_warning));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			WebAPIAsync.showMessageDialog(context, ex.getMessage(), context.getResources().getString(R.string.act_warning));
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 9 is the contact-pick result. The contact URI is queried for its
		// Phone.NUMBER column only.
		if (requestCode == 9 && resultCode == RESULT_OK) {
			try {
				// Get the URI and query the content provider for the phone number
				Uri contactUri = data.getData();
				String[] projection = new String[]{Phone.NUMBER};

				Cursor cursor = this.context.getContentResolver().query(contactUri, projection, null, null, null);

				// If the cursor returned is valid, get the phone number
				if (cursor != null && cursor.moveToNext()) {
					// We got a contact, get the number
					String currentNumber = cursor.getString(0);
					// Spaces, dashes and parentheses are stripped before the prefix check.
					currentNumber = currentNumber.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");

					// For the 967 prefix forms, only the last loadMobileLength() digits are kept.
					// For example, "+967 77-123-4567" becomes "+967771234567", and with a length
					// of 9 the result is "771234567".
					if (currentNumber.startsWith("00967") || currentNumber.startsWith("967") || currentNumber.startsWith("+967")) {
						// Get the last number of mobile nums
						int mobileNumberLength = WebServiceClient.loadMobileLength();

						currentNumber = currentNumber.substring(currentNumber.length() - mobileNumberLength);
					}

					selectionListener.onPhoneSelected(currentNumber);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	View.OnClickListener itemClickListener;
	Context context;
	/**
	 * loadNetworks must follow the findViewById calls above it, because it immediately recolors
	 * the tab views. dbHelper is the shared repository held by WebServiceClient.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paymentcard_activity);

		context = Wifi_PaymentActivity.this;

		dbHelper = WebServiceClient.repository;


		titleText = findViewById(R.id.title_text);
		titleText.setText(pageTitle);

		// Initialize RecyclerView
		recyclerView = findViewById(R.id.recycler_view);

		searchView = findViewById(R.id.search_view);


		wifiButtonCard = findViewById(R.id.btn_main_wifi);
		favoriteButtonCard = findViewById(R.id.favorite_btn);
		favFragment = findViewById(R.id.vw_fav_nw);
		mainLayout = findViewById(R.id.main_lay);

		allNetworksTextView = findViewById(R.id.txt_AllNw);
		favTextView = findViewById(R.id.txt_Fav);
		favImageView = findViewById(R.id.img_Fav);
		allNetworksImageView = findViewById(R.id.img_allNw);


		// Initialize ArrayList
		networkItems = new ArrayList<>();


		// Find the toolbar in the layout
		toolbar = findViewById(R.id.toolbar);


		resetButton = findViewById(R.id.btn_reset);

		ImageButton homeButton = toolbar.findViewById(R.id.action_bar_home);
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Load The Main Networks
		loadNetworks();

		wifiButtonCard
				.setOnClickListener(
						this::showAllNetworks);
		// The favorites tab inverts the tab colors, hides the main list and asks the favorites
		// view to load its own data.
		favoriteButtonCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				favTextView.setTextColor(getResources().getColor(R.color.WhiteSmoke));
				favImageView.setColorFilter(ContextCompat.getColor(context,R.color.WhiteSmoke));

				wifiButtonCard.setCardBackgroundColor(getResources().getColor(R.color.WhiteSmoke));
				favoriteButtonCard.setCardBackgroundColor(getResources().getColor(R.color.app_color));
				allNetworksTextView.setTextColor(getResources().getColor(R.color.app_color));
				allNetworksImageView.setColorFilter(ContextCompat.getColor(context,R.color.app_color));

				mainLayout.setVisibility(View.GONE);

				favFragment.setVisibility(View.VISIBLE);
				favFragment.loadFavorites();

			}
		});


		// Pull to refresh
		swipeRefreshLayout = findViewById(R.id.pullToRefresh_);
		swipeRefreshLayout.setOnRefreshListener(
				this::onRefreshNetworks);
		// The null check is needed because the adapter exists only after a load has finished.
		// Returning false leaves the default SearchView handling in place.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				if (networkAdapter !=null) {
					networkAdapter.getFilter().filter(newText);
				}
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				if (networkAdapter !=null) {
					networkAdapter.getFilter().filter(query);
				}
				return false;
			}
		});


	}


}
