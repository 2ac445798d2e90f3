/*
 * Keeps a local SQLite copy of reference data passed in as string arrays (transactions,
 * categories, price plans, list codes, regions, networks, operators, currencies, parameters), plus
 * the registered user, notifications and per-day transaction amounts. It serves that data back as
 * strings, arrays, spinner item lists or open cursors. Most save methods delete their table, or
 * the slice they replace, and then insert each incoming row, so the table mirrors the last batch
 * passed in. Each database method fetches the database from the helper again before use, because
 * some reads close it. Any schema version change drops every table and rebuilds it empty.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.web.Crypto;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NcDatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Field initializers run after the super(...) call, so building the helper already opens the
	 * database and runs onCreate or onUpgrade when needed; both fields are reassigned by every
	 * method anyway.
	 */
	SQLiteDatabase writableDb = this.getWritableDatabase();
	SQLiteDatabase readableDb = this.getReadableDatabase();
	public NcDatabaseHelper(Context context) {
        // The version passed here must stay equal to DB_VERSION, which saveVersion writes into the
        // ver table.
        super(context, "NC_DB.db", null, 6);

        
    }

	/**
	 * Reads only the NAME of the first row of States, in whatever order SQLite returns it; returns
	 * null when the table is empty or the query fails. It closes the shared readable database,
	 * which is why later methods ask the helper for it again instead of reusing the field.
	 */
	@SuppressLint("Range")
	public String getFirstStateName(){
		readableDb = this.getReadableDatabase();
		Cursor cu = null;
        String retval  = null;
        try{
        	cu = readableDb.rawQuery("SELECT * FROM States", null);
        	int colIndex ;
        	
        	if(cu != null) {
        		while(cu.moveToNext()){
		        	colIndex = cu.getColumnIndex("NAME");
		        	retval = cu.getString(colIndex);
		        	break;
		        }
        		cu.close();
		        readableDb.close();
        	}
        	
        } catch(SQLException e){
        }
		
		return retval;
	}
	
	/**
	 * Matching lowers both sides, so a stored UserId "ALI" is found with name "Ali"; the boolean
	 * compares the update result with -1.
	 */
	public boolean updateUserMail(String name, String value) {
    	writableDb = this.getWritableDatabase();
    
        ContentValues args = new ContentValues();
        args.put("UserMail", value);

        return writableDb.update("UserData", args, " lower(UserId)=?", new String[]{name.toLowerCase()}) != -1;
    }
	
	/**
	 * Same case-insensitive match on UserId as updateUserMail, writing only the UserFax column.
	 */
	public boolean updateUserFax(String name, String value) {
    	
    	writableDb = this.getWritableDatabase();
        ContentValues args = new ContentValues();
        args.put("UserFax", value);

        return writableDb.update("UserData", args, "  lower(UserId)=?", new String[]{name.toLowerCase()}) != -1;
    }
	
	/**
	 * Writes both columns in one update, so password and PIN change together for the matched user.
	 */
	public boolean updateUserPwdAndPin(String name, String pwd, String pin) {
    	
    	writableDb = this.getWritableDatabase();
        ContentValues args = new ContentValues();
        args.put("UserPwd", pwd);
        args.put("PinCode", pin);

        return writableDb.update("UserData", args, "  lower(UserId)=?", new String[]{name.toLowerCase()}) != -1;
    }
	
	/**
	 * Clears every user row; hasNoVerifiedUser returns true afterwards.
	 */
	public boolean deleteUserData() {
    			
    	writableDb = this.getWritableDatabase();
    
    	return writableDb.delete("UserData",null,null) != -1;
    }
	
	/**
	 * Runs any statement text as given; only an SQLException is turned into false, other failures
	 * propagate.
	 */
	public boolean executeSql(String sql) {
		try {
			writableDb = this.getWritableDatabase();
			writableDb.execSQL(sql);
			return true;
		} catch (SQLException e) {
			return false;
		}
	}
	
	/**
	 * The returned cursor stays open and belongs to the caller, who must close it.
	 */
	public Cursor runQuery(String query) {
		readableDb = this.getReadableDatabase();
		return readableDb.rawQuery(query, null);
	}
	
	/**
	 * Removes every favorite row with this ID, since FavorateNwTable has no key and could hold
	 * duplicates.
	 */
	public void removeFavorite(String value){
		writableDb = this.getWritableDatabase();
		writableDb.delete("FavorateNwTable", "FavNwID = ?", new String[]{value});
	}
	
	
	/**
	 * Empties the whole CategoryNwTable, not only the rows of nwId, then tags every inserted
	 * category with nwId. Each row needs at least four entries: ID, name, price, description.
	 * CatID is the table key, so a repeated ID in one batch makes that insert fail silently.
	 */
	public void saveCategoryNetworks(String nwId, String[][] values){
		writableDb = this.getWritableDatabase();
		int rCount = 0;
		
		writableDb.delete("CategoryNwTable", null, null);
		ContentValues args;
		String[] row;
		for( rCount = 0 ; rCount < values.length ; rCount++){
			 row = values[rCount];
			 args = new ContentValues();
			 args.put("NwID", nwId);
			 
			 args.put("CatID", row[0]);
			 args.put("CatName", row[1]);
			 args.put("CatPrice", row[2]);
			 args.put("CatDesc", row[3]);
			 writableDb.insert("CategoryNwTable",null,args);
			 
		}
		
	}
	
	/**
	 * Replace-all pattern shared by the save methods below: delete every row, insert each array
	 * row in column order, and report only whether the last insert succeeded. An empty array
	 * inserts nothing and returns true, because newRowId starts at 0; a failure in an earlier row
	 * is not reflected.
	 */
	public boolean saveCurrencies(String[][] values){
		writableDb = this.getWritableDatabase();
		int rCount = 0;
		long newRowId = 0;
		
		writableDb.delete("CurrencyTable", null, null);
		ContentValues args;
		String[] row;
		
		for( rCount = 0 ; rCount < values.length ; rCount++){
			 row = values[rCount];
			 args = new ContentValues();
			 
			 args.put("CurrencyOID", row[0]);
			 args.put("CurrencyName", row[1]);
			 args.put("CurrencyCode", row[2]);
			 args.put("SellPrice", row[3]);
			 args.put("BuyPrice", row[4]);
			 args.put("Status", row[5]);
			 newRowId = writableDb.insert("CurrencyTable",null,args);
			 
		}
		
		return newRowId != -1;
		
	}
	
	/**
	 * Deletes only the categories of the transactions present in the batch, so categories of other
	 * transactions survive. This step also keeps the (TransactionOID, CategoryOID) primary key
	 * from rejecting re-sent rows. Each row needs seventeen entries in the order written below.
	 */
	public boolean saveTransactionCategories(String[][] values){
		writableDb = this.getWritableDatabase();
		int rCount = 0;
		long newRowId = 0;
		
		for (String[] value : values)
			writableDb.delete("transactionCategories", "TransactionOID=?", new String[]{value[0]});
		ContentValues args;
		String[] row;
		for( rCount = 0 ; rCount < values.length ; rCount++){
			 row = values[rCount];
			 args = new ContentValues();
			 args.put("TransactionOID", row[0]);
			 args.put("CategoryOID", row[1]);
			 args.put("CategoryPrice", row[2]);
			 args.put("ArabicName", row[3]);
			 args.put("EnglishName", row[4]);
			 args.put("DefaultPrice", row[5]);
			 args.put("Description", row[6]);
			 args.put("Status", row[7]);
			 args.put("Units", row[8]);
			 args.put("IsMainOffer", row[9]);
			 args.put("UIMType", row[10]);
			 args.put("BundleType", row[11]);
			 args.put("CategoryType", row[12]);
			 args.put("DesplayOrder", row[13]);
			 args.put("MobileType", row[14]);
			 args.put("OfferRequiredBalance", row[15]);
			 args.put("ActualCategoryPrice", row[16]);
			 newRowId = writableDb.insert("transactionCategories",null,args);
			 
		}
		
		return newRowId != -1;
		
	}
	
	/**
	 * Input order differs from column order: row[6] is the display order and row[7] the cost.
	 * Every offer is stored with status 1 whatever the input says.
	 */
	public boolean saveOffersAdsl(String[][] values){
		
		
		writableDb = this.getWritableDatabase();
		int rCount = 0;
		long newRowId = 0;
		
		writableDb.delete("iOffer_ADSL", null, null);
		ContentValues args;
		String[] row;
		for( rCount = 0 ; rCount < values.length ; rCount++){
			 row = values[rCount];
			 args = new ContentValues();
			 args.put("OfferId", row[0]);
			 args.put("OfferNameEn", row[1]);
			 args.put("OfferNameAr", row[2]);
			 args.put("OfferSpeed", row[3]);
			 args.put("OfferSize", row[4]);
			 args.put("OfferPeriod", row[5]);
			 args.put("OfferCost", row[7]);
			 args.put("status", 1);
			 args.put("DesplayOrder", row[6]);
			 newRowId = writableDb.insert("iOffer_ADSL",null,args);
			 
		}
		
		return newRowId != -1;
		
	}
	
	/**
	 * Keeps a single row. values[1] goes to Conditions and values[2] to ContactInfo, so the input
	 * order is About, Conditions, ContactInfo, service numbers.
	 */
	public boolean saveCustomerInfo (String[] values){
		
		
		writableDb = this.getWritableDatabase();
		long newRowId = 0;
		
		writableDb.delete("CustomerInfo", null, null);
		ContentValues args = new ContentValues();
		
		args.put("About", values[0]);
		args.put("ContactInfo", values[2]);
		args.put("CustomerServiceNumbers", values[3]);
		args.put("Conditions", values[1]);
		newRowId = writableDb.insert("CustomerInfo",null,args);
		
		
		return newRowId != -1;
		
	}
	
	/**
	 * States feed getFirstStateName, getAdministrationItems and getAdministrationName with tab
	 * "PROV".
	 */
	public boolean saveStates(String[][] values){
		
		
		writableDb = this.getWritableDatabase();
		int rCount = 0;
		long newRowId = 0;
		
		writableDb.delete("States", null, null);
		ContentValues args;
		String[] row;
		for( rCount = 0 ; rCount < values.length ; rCount++){
			 row = values[rCount];
			 args = new ContentValues();
			 args.put("OID", row[0]);
			 args.put("NAME", row[1]);
			 newRowId = writableDb.insert("States",null,args);
			 
		}
		
		return newRowId != -1;
	}
	
	/**
	 * GovernoryOID links each entry to a parent row; getAdministrationItems filters on it for
	 * non-"PROV" lookups.
	 */
	public boolean saveGovernories(String[][] values){
		
		writableDb = this.getWritableDatabase();
		int rCount = 0;
		long newRowId = 0;
		
		writableDb.delete("Governory", null, null);
		ContentValues args;
		String[] row;
		for( rCount = 0 ; rCount < values.length ; rCount++){
			 row = values[rCount];
			 args = new ContentValues();
			 args.put("OID", row[0]);
			 args.put("GovernoryOID", row[1]);
			 args.put("AdministrationNameArabic", row[2]);
			 newRowId = writableDb.insert("Governory",null,args);
			 
		}
		
		return newRowId != -1;
	}
	
	/**
	 * Unlike the other replace-all saves, insert results are ignored and nothing is returned.
	 */
	public void saveNetworks(String[][] values){
		writableDb = this.getWritableDatabase();
		int rCount = 0;
		
		writableDb.delete("NwTable", null, null);
		ContentValues args;
		String[] row;
		for( rCount = 0 ; rCount < values.length ; rCount++){
			 row = values[rCount];
			 args = new ContentValues();
			 args.put("NwID", row[0]);
			 args.put("NwName", row[1]);
			 args.put("NwAdrss", row[2]);
			 args.put("NwProv", row[3]);
			 args.put("NwGov", row[4]);
			 writableDb.insert("NwTable",null,args);
			 
		}
	}
	
	/**
	 * Replaces only the items of one list type, stamping each row with listCode. A row longer than
	 * four entries must carry at least seven (description, category ID, transaction ID); shorter
	 * rows leave those columns null.
	 */
	public boolean saveListCode(String[][] values, String listCode){
		writableDb = this.getWritableDatabase();
		int rCount = 0;
		long newRowId = 0;
		
		writableDb.delete("ListCode", "ListItemType=?", new String[]{listCode});
		ContentValues args;
		String[] row;
		for( rCount = 0 ; rCount < values.length ; rCount++){
			 row = values[rCount];
			 args = new ContentValues();
			 args.put("ListItemNo", row[0]);
			 args.put("ListItemType", listCode);
			 args.put("ItemLabel_Ar", row[1]);
			 args.put("ItemLabel_En", row[2]);
			 args.put("ListItemOrder", row[3]);
			 if(row.length > 4){
					args.put("ItemDesc", row[4]);
					args.put("ItemCatId", row[5]);
					args.put("TransId", row[6]);
				}
			 newRowId = writableDb.insert("ListCode",null,args);
			 
		}
		
		return newRowId != -1;
	}

	/**
	 * The sixth entry, the number prefix, is optional; rows with five entries store OpNumPrefix as
	 * null.
	 */
	public boolean saveOperators(String[][] values){
		writableDb = this.getWritableDatabase();
		int rCount = 0;
		long newRowId = 0;
		
		writableDb.delete("Operators", null, null);
		ContentValues args;
		String[] row;
		for( rCount = 0 ; rCount < values.length ; rCount++){
			row = values[rCount];
			args = new ContentValues();
			args.put("oid", row[0]);
			args.put("OpName", row[1]);
			args.put("status", row[2]);
			args.put("RegEx", row[3]);
			args.put("OpNumLength", row[4]);
			if(row.length > 5){
				args.put("OpNumPrefix", row[5]);
			}
			newRowId = writableDb.insert("Operators",null,args);
			}
			
			return newRowId != -1;
	}
	
	/**
	 * Rows come in three widths: seven entries fill the basic columns; longer than nine requires
	 * at least sixteen entries; longer than sixteen also needs the two image URLs at 16 and 17.
	 * Rows of eight to ten entries store only the basic seven columns.
	 */
	public boolean saveCompanyTransactions(String[][] values ){
		writableDb = this.getWritableDatabase();
		int rCount = 0;
		long newRowId = 0;
		
		writableDb.delete("vew_CompanyTransactions", null, null);
		ContentValues args;
		String[] row;
		for( rCount = 0 ; rCount < values.length ; rCount++){
			 row = values[rCount];
			 args = new ContentValues();
			 args.put("TransactionOID", row[0]);
			 args.put("TransactionName", row[1]);
			 args.put("TransactionOperator", row[2]);
			 args.put("TransactionAmountType", row[3]);
			 args.put("IsRequest", row[4]);
			 args.put("IsCommission", row[5]);
			 args.put("status", row[6]);
			 if(row.length > 9){
				 
			 args.put("ServiceMinimum", row[7]);
			 args.put("CategoriesSynchTag", row[8]);
			 args.put("GroupsCodeList", row[9]);
			 args.put("MobileNumberField", row[10]);
			 args.put("MobileTypeField", row[11]); 
			 args.put("EmailField", row[12]);
			 args.put("PlayerIDField", row[13]);
			 args.put("PlayerNameField", row[14]);
			 args.put("ZoneIDField", row[15]);
			 if(row.length > 16){
			 args.put("BannerImageURL", row[16]);
			 args.put("IconImageURL", row[17]);
			 
			 }
			 }
			 newRowId = writableDb.insert("vew_CompanyTransactions",null,args);
			 
		}
		
		return newRowId != -1;
		
	}
	/**
	 * The composite primary key (TransactionOID, CategoryOID) makes a duplicate pair in one batch
	 * fail on insert; only the last insert decides the result.
	 */
	public boolean  savePricePlanDetails(String[][] values){
		
		writableDb = this.getWritableDatabase();
		int rCount = 0;
		long newRowId = 0;
		
		writableDb.delete("PricePlanDetails", null, null);
		ContentValues args;
		String[] row;
		for( rCount = 0 ; rCount < values.length ; rCount++){
			 row = values[rCount];
			 args = new ContentValues();
			 args.put("TransactionOID", row[0]);
			 args.put("CategoryOID", row[1]);
			 args.put("PricingType", row[2]);
			 args.put("Factor", row[3]);
			 args.put("SecondPricingType", row[4]);
			 args.put("SecondFactor", row[5]);
			 newRowId = writableDb.insert("PricePlanDetails",null,args);
			 
		}
		
		return newRowId != -1;
		
	}
	
	/**
	 * Empties the price plans without inserting anything, so getPricePlanDetails returns an empty
	 * array afterwards.
	 */
	public void clearPricePlanDetails() {
		writableDb = this.getWritableDatabase();
		writableDb.delete("PricePlanDetails", null, null);
	}
	
	/**
	 * Replaces one (OID, type) pair: the delete removes any earlier value, so at most one row per
	 * pair comes from this method.
	 */
	public boolean saveSysParam(String oid, String value, String type) {
		writableDb = this.getWritableDatabase();
		writableDb.delete("SysParams", "OID=? AND parameterType=?", new String[]{oid, type});
		ContentValues args = new ContentValues();
		args.put("OID", oid);
		args.put("parameterType", type);
		args.put("ParameterValue", value);
		return writableDb.insert("SysParams",null,args) != -1;
	}
	
	/**
	 * Replaces all parameters of one type; rows need an OID and a value. getSyncParamsCursor reads
	 * type 'SYNCHARAM' and the service-minimum lookups read type 'SERVICEMINIMUMS'.
	 */
	public boolean saveSysParams(String[][] values, String type) {
		writableDb = this.getWritableDatabase();
		int rCount = 0;
		long newRowId = 0;
		
		writableDb.delete("SysParams", "parameterType=?", new String[]{type});
		ContentValues args;
		String[] row;
		for( rCount = 0 ; rCount < values.length ; rCount++){
			 row = values[rCount];
			 args = new ContentValues();
			 args.put("OID", row[0]);
			 args.put("parameterType", type);
			 args.put("ParameterValue", row[1]);
			 newRowId = writableDb.insert("SysParams",null,args);
		}
		
		return newRowId != -1;
	}

	
	/**
	 * The delete makes UserData hold one user at a time. isVerified is stored as text; verifyUser
	 * sets it to "true", which hasNoVerifiedUser and getUserData("") look for.
	 */
	public boolean saveUser(String userId,String pwd, String pin, String encKey, 
			String regDate,String verified,String phone, String mail) {
		
		writableDb = this.getWritableDatabase();
        writableDb.delete("UserData", null, null);
        
        ContentValues args = new ContentValues();
        args.put("UserId", userId);
        args.put("UserPwd", pwd);
        args.put("PinCode", pin);
        args.put("EncodeKey", encKey);
        args.put("RegDate", regDate);
        args.put("isVerified", verified);
        args.put("UserPhone", phone);
        args.put("UserMail", mail);

        
        long rowId = writableDb.insert("UserData",null,args);
        
        return rowId != -1;
    }
	
	/**
	 * Returns {TransactionOID, TransactionAmountType} from the first matching row, or null when
	 * there is none or the query fails.
	 */
	@SuppressLint("Range")
	public String[] getTransactionTypeInfo(String transId) {
		readableDb = this.getReadableDatabase();
		String query = "SELECT * FROM vew_CompanyTransactions WHERE TransactionOID=?";
		Cursor cu=null;
		String[] gtc = null;
		try {
		    cu = readableDb.rawQuery( query, new String[]{transId});
		    
		    int colIndex ;
		    
		    while(cu.moveToNext()){
		    	gtc = new String[2];
		    	colIndex = cu.getColumnIndex("TransactionOID");
	        	gtc[0] = cu.getString(colIndex);
				colIndex = cu.getColumnIndex("TransactionAmountType");
				gtc[1] = cu.getString(colIndex);
		        
				break;
		    } 
		    cu.close();
		} catch(SQLException e){
		}
		
		return gtc;
	}
	/**
	 * Returns the ServiceMinimum column of the first matching transaction, or null when none
	 * matches; the column stays null for rows saved with ten or fewer entries.
	 */
	@SuppressLint("Range")
	public String getServiceMinimum(String transId) {
		readableDb = this.getReadableDatabase();
		String query = "SELECT * FROM vew_CompanyTransactions WHERE TransactionOID=?";
		Cursor cu=null;
		String gtc = null;
		try {
		    cu = readableDb.rawQuery( query, new String[]{transId});
		    
		    int colIndex ;
		    
		    while(cu.moveToNext()){
				colIndex = cu.getColumnIndex("ServiceMinimum");
				gtc = cu.getString(colIndex);
		        
				break;
		    } 
		    cu.close();
		} catch(SQLException e){
		}
		
		return gtc;
	}
	
	/**
	 * Builds one placeholder per offer and binds each offer's first entry, so three offers give
	 * "IN(?,?,?)". The SELECT comes from a string resource and needs the static application
	 * context on WebServiceClient. Returns null when mainOffers is null or the query fails;
	 * otherwise the caller closes the cursor.
	 */
	public Cursor getCategoryOffers(String[][] mainOffers){
		
		readableDb = this.getReadableDatabase();
		Cursor cu=null;
		if(mainOffers != null){
			String val = "";
			String[] offerArgs = new String[mainOffers.length];
			int argIndex = 0;
	        for( String[] gp : mainOffers){
	        	val += "?,";
	        	offerArgs[argIndex++] = gp[0];
	        }
	        if(val.endsWith(","))
	        	val = val.substring(0, val.length()-1);
			
			String query = WebServiceClient.appContext.getResources().getString(R.string.sql_cust_offer)+" WHERE CategoryOID IN("+val+")";
			try {
			    cu = readableDb.rawQuery( query, offerArgs);
			} 
			catch(SQLException e){
			    Log.v("EExptionn2", e.getMessage());
			}
		}
		
		return cu;
		
	}
	
	/**
	 * The caller owns the returned cursor and must close it; null when the query fails.
	 */
	public Cursor getFavoriteNetworks(){
		Cursor cu = null;
		readableDb = this.getReadableDatabase();
		try {
			cu = readableDb.rawQuery("SELECT * FROM FavorateNwTable ", null);
		} catch (SQLException e) {
		}
		
		return cu;
	}
	
	public String buildMainOfferClause(String[][] values) {
		String retval= "";
		if(values != null){
			retval = "MainOfferId='0' OR ";
				for( String[] value : values){
					retval += "MainOfferId='"+value[0]+"' OR ";
				}
				if(!retval.equals(""))
					retval.substring(0,retval.length() - 4);
			
		}
		
		return "";
	}
	
	/**
	 * Returns "" when no transaction matches; a match with a null column yields null.
	 */
	@SuppressLint("Range")
	public String getGroupsCodeList(String transId) {
		readableDb = this.getReadableDatabase();
		String query = "SELECT GroupsCodeList FROM vew_CompanyTransactions WHERE TransactionOID=?";
		Cursor cu=null;
		String gtc = "";
		try {
		    cu = readableDb.rawQuery( query, new String[]{transId});
		    if(cu == null) {
	        	return gtc;
	        }
		    
		    int colIndex ;
		    
		    while(cu.moveToNext()){
		    	colIndex = cu.getColumnIndex("GroupsCodeList");
	        	gtc = cu.getString(colIndex);
				break;
		    } 
		    cu.close();
		} catch(SQLException e){
		    Log.v("ExeptionDa", e.getMessage());
		}
		
		return gtc;
	}
	
	/**
	 * A query failure returns false, the same answer as when a verified user exists.
	 */
	public boolean hasNoVerifiedUser() {
		int rCount = 0;
      
		readableDb = this.getReadableDatabase();
		String query = "SELECT * FROM UserData WHERE isVerified='true'";
		Cursor cu=null;
		try {
		    cu = readableDb.rawQuery( query, null);
		    rCount = cu.getCount();
		    cu.close();
		} catch(SQLException e){
		    return false;
		}
		if(rCount > 0){
			return false;
		}
		return true;
		
	}
	
	/**
	 * An empty input selects the verified user; otherwise UserId is matched case-insensitively.
	 * The result follows the table column order (UserId, UserPwd, PinCode, EncodeKey, RegDate,
	 * isVerified, UserPhone, UserMail, UserFax, SmsNum) from the first matching row, or null when
	 * none matches.
	 */
	public String[] getUserData(String input){
		
		readableDb = this.getReadableDatabase();
		String query = "";
		String[] queryArgs = null;
		Cursor cu=null;
		if(!input.equals("")){
			query = "Select * from UserData Where lower(UserId)=?";
			queryArgs = new String[]{input.toLowerCase()};
		}else{
			query = "Select * from UserData Where lower(isVerified)='true'";
		}
		
		String userData[] = null;
		try{
			cu = readableDb.rawQuery( query , queryArgs);
			
			if(cu == null){
				return userData;
			}
			
			if(cu.moveToNext()){
			   int col_count = cu.getColumnCount();

			   userData = new String[col_count];
			   
			    for(int i=0; i < cu.getColumnCount();i++){
			    	// columns 1 to 3 are stored encrypted; fall back to the raw value when decryption fails
			    	if(i > 0 && i < 4){
			    		try{
			    			userData[i] = Crypto.decrypt(cu.getString(i), null);
			    		}catch(Exception ex){
			    			userData[i] = cu.getString(i);
			    		}
			    	}else{
			    		userData[i] = cu.getString(i);
			    	}
			    	
			    	
			    }
			    
			   
			}
			cu.close();
			
			
		}catch(SQLException e){
			userData = null;
		}
		
		return userData;
	}
	
	/**
	 * Uppercases the type before matching and returns an empty list, never null, when nothing
	 * matches; labels are the Arabic ones.
	 */
	@SuppressLint("Range")
	public List<SpinnerItem> getListItemsByType(String type) {
		String tab = "ListCode";
		
		readableDb = this.getReadableDatabase();
		String query = "SELECT  ItemLabel_Ar as ItemLabel,ListItemType,ListItemNo FROM "+tab+" WHERE ListItemType =?";
		Cursor cu=null;
		List<SpinnerItem> values = new ArrayList<SpinnerItem>();
		SpinnerItem dru = null;
		try{
				cu =  readableDb.rawQuery(query, new String[]{type.toUpperCase()});
				
				if(cu != null) {
					if(cu.getCount() > 0){
						int colIndex ;
				        while(cu.moveToNext()){
				        	colIndex = cu.getColumnIndex("ListItemNo");
				        	String itemNo = cu.getString(colIndex);
				        	colIndex = cu.getColumnIndex("ItemLabel");
				        	String desc = cu.getString(colIndex);
				        	dru  = new SpinnerItem(itemNo, desc);
				        	values.add(dru);
				   		
				        }
					}
					cu.close();
				}
		}catch(SQLException ex){
			
		}
		
		return values;
	}
	
	
	/**
	 * Same lookup as getListItemsByType, but returns null instead of an empty list when no row
	 * matches.
	 */
	@SuppressLint("Range")
	public List<SpinnerItem> getListItemsByTypeSimple(String type) {
		String tab = "ListCode";
		
		readableDb = this.getReadableDatabase();
		String query = "SELECT  ItemLabel_Ar as ItemLabel,ListItemNo FROM "+tab+" WHERE ListItemType =?";
		Cursor cu=null;
		List<SpinnerItem> values = null;
		SpinnerItem dru = null;
		try{
				cu =  readableDb.rawQuery(query, new String[]{type.toUpperCase()});
				
				if(cu != null) {
					if(cu.getCount() > 0){
						values = new ArrayList<SpinnerItem>();
						int colIndex ;
				        while(cu.moveToNext()){
				        	colIndex = cu.getColumnIndex("ListItemNo");
				        	String itemNo = cu.getString(colIndex);
				        	colIndex = cu.getColumnIndex("ItemLabel");
				        	String desc = cu.getString(colIndex);
				        	dru  = new SpinnerItem(itemNo, desc);
				        	values.add(dru);
				        }
					}
				}
				cu.close();
		}catch(SQLException ex){
			
		}
		
		return values;
	}
	/**
	 * The caller owns and closes the returned cursor, which holds the rows saved by saveSysParams
	 * with type 'SYNCHARAM'.
	 */
	public Cursor getSyncParamsCursor(){
		
		String tab = "SysParams";
		
		readableDb = this.getReadableDatabase();
		String query = "SELECT * FROM "+tab+" WhERE parameterType = 'SYNCHARAM'";
		Cursor cu=null;
		
		try{
				cu =  readableDb.rawQuery(query, null); 
		}catch(SQLException ex){
			
		}
		return cu;
		
	}
	
	
	/**
	 * Matches the type exactly, without uppercasing, orders items by ListItemOrder and attaches
	 * ItemCatId to each item. DISTINCT folds repeated rows. The two listed types use a narrower
	 * select, which still returns the three columns read below. Returns null when nothing matches.
	 */
	@SuppressLint("Range")
	public List<SpinnerItem> getListItemsWithCategory(String type) {
		String tab = "ListCode";
		
		readableDb = this.getReadableDatabase();
		String query = "SELECT DISTINCT ItemLabel_Ar as ItemLabel,ListItemNo,ItemDesc,ItemCatId,TransId FROM "+tab+" WHERE ListItemType = ? ORDER BY ListItemOrder";
		if(type.equals("YEMENMOBILEPAYMENTSPOST") || type.equals("YEMENMOBILEPAYMENTSPRE")) {
			query = "SELECT DISTINCT ItemLabel_Ar as ItemLabel,ListItemNo as ListItemNo,ItemCatId FROM "+tab+" WHERE ListItemType =? ORDER BY ListItemOrder";
		}
		Cursor cu=null;
		List<SpinnerItem> values = null;
		SpinnerItem dru = null;
		try{
				cu =  readableDb.rawQuery(query, new String[]{type});
				
				if(cu != null) {
					if(cu.getCount() > 0){
						values = new ArrayList<SpinnerItem>();
						int colIndex ;
				        while(cu.moveToNext()){
				        	colIndex = cu.getColumnIndex("ListItemNo");
				        	String itemNo = cu.getString(colIndex);
				        	colIndex = cu.getColumnIndex("ItemLabel");
				        	String desc = cu.getString(colIndex);
				        	colIndex = cu.getColumnIndex("ItemCatId");
				        	String catId = cu.getString(colIndex);
				        	dru  = new SpinnerItem(itemNo, desc,catId);
				        	values.add(dru);
				        }
					}
					cu.close();
				}
		}catch(SQLException ex){
			
		}
		
		return values;
	}
	
	/**
	 * Looks up OID case-insensitively among 'SERVICEMINIMUMS' parameters. When no row matches,
	 * col_name itself is returned as the fallback; an SQLException returns null instead.
	 */
	@SuppressLint("Range")
	public String getServiceMinimumParamValue(String defaultOid, String col_name) {
		String tab = "SysParams";
		
		readableDb = this.getReadableDatabase();
		String query = "SELECT * FROM "+tab+" WHERE upper(OID)=? AND parameterType='SERVICEMINIMUMS'";
		
		Cursor cu=null;
		String returnVlaue = col_name;
		try{
				cu =  readableDb.rawQuery(query, new String[]{defaultOid.toUpperCase()});
				if(cu != null) {
					while(cu.moveToNext()){
						int colIndex = cu.getColumnIndex("ParameterValue");
						returnVlaue = cu.getString(colIndex);
						break;
					}
					cu.close();
				}
		}catch(SQLException ex){
			return null;
		}
		return returnVlaue;
	}
	
	/**
	 * Each row becomes {transId, CategoryOID, PricingType, Factor, SecondPricingType,
	 * SecondFactor}; two matching plans give a 2x6 array. No match gives a 0x0 array, and a null
	 * cursor gives null.
	 */
	@SuppressLint("Range")
	public String[][] getPricePlanDetails(String transId) {
		readableDb = this.getReadableDatabase();
		String query = "SELECT * FROM PricePlanDetails WHERE TransactionOID=?";
		
		Cursor cu=null;
		String[][] returnVlaue = new String[0][0];
		try{
				cu =  readableDb.rawQuery(query, new String[]{transId});
				if(cu == null) {
		        	return null;
		        }
				if(cu.getCount() > 0){
					returnVlaue = new String[cu.getCount()][6];
			        int rCount = 0;
			        while(cu.moveToNext()){
			        	
			        	returnVlaue[rCount][0] = transId;
			        	returnVlaue[rCount][1] = cu.getString(cu.getColumnIndex("CategoryOID"));
			        	returnVlaue[rCount][2] = cu.getString(cu.getColumnIndex("PricingType"));
			        	returnVlaue[rCount][3] = cu.getString(cu.getColumnIndex("Factor"));
			        	returnVlaue[rCount][4] = cu.getString(cu.getColumnIndex("SecondPricingType"));
			        	returnVlaue[rCount][5] = cu.getString(cu.getColumnIndex("SecondFactor"));
			        	rCount++;
			        }
					
				} 
				
				cu.close();
		}catch(SQLException ex){
		}
		return returnVlaue;
	}
	
	/**
	 * Returns {CategoryPrice, Units, DefaultPrice, ActualCategoryPrice, ArabicName, CategoryOID}
	 * for the first match, or null when the pair is not stored.
	 */
	@SuppressLint("Range")
	public String[] getCategoryDetails(String transactionOID, String categoryOID) {
		readableDb = this.getReadableDatabase();
		String query = "SELECT * FROM transactionCategories WHERE TransactionOID=? AND CategoryOID=?";
		
		Cursor cu=null;
		int colIndex;
		String[] categories = null;
		try{
				cu =  readableDb.rawQuery(query, new String[]{transactionOID, categoryOID});
				while(cu!= null && cu.moveToNext()){
					categories = new String[6];
					colIndex = cu.getColumnIndex("CategoryPrice");
					categories[0] = cu.getString(colIndex);
					colIndex = cu.getColumnIndex("Units");
					categories[1] = cu.getString(colIndex);
					colIndex = cu.getColumnIndex("DefaultPrice");
					categories[2] = cu.getString(colIndex);
					colIndex = cu.getColumnIndex("ActualCategoryPrice");
					categories[3] = cu.getString(colIndex);
					colIndex = cu.getColumnIndex("ArabicName");
					categories[4] = cu.getString(colIndex);
					colIndex = cu.getColumnIndex("CategoryOID");
					categories[5] = cu.getString(colIndex);
					break;
				} if(cu!= null)
					cu.close();
		}catch(SQLException ex){
		}
		return categories;
	}
	
	/**
	 * With tab "PROV" lists all States; any other tab lists Governory entries whose GovernoryOID
	 * equals listItemId. Both are ordered by OID and return null when empty.
	 */
	@SuppressLint("Range")
	public List<SpinnerItem> getAdministrationItems(String tab,String listItemId){
		readableDb = this.getReadableDatabase();
		Cursor cu=null;
		String query = "";
		String[] queryArgs = null;
		if(tab.equals("PROV")){
			query = "SELECT DISTINCT OID as ListItemNo,NAME as ItemLabel FROM States ORDER BY OID";
		}else{
			query = "SELECT DISTINCT OID as ListItemNo,AdministrationNameArabic as ItemLabel FROM Governory WHERE GovernoryOID=? ORDER BY OID";
			queryArgs = new String[]{listItemId};
		}
		
		List<SpinnerItem> values = null;
		SpinnerItem dru = null;
		try{
			cu =  readableDb.rawQuery(query, queryArgs);
				
				if(cu != null) {
					if(cu.getCount() > 0){
						values = new ArrayList<SpinnerItem>();
						int colIndex ;
				        while(cu.moveToNext()){
				        	colIndex = cu.getColumnIndex("ListItemNo");
				        	String itemNo = cu.getString(colIndex);
				        	colIndex = cu.getColumnIndex("ItemLabel");
				        	String desc = cu.getString(colIndex);
				        	dru  = new SpinnerItem(itemNo, desc);
				        	values.add(dru);
				   		
				        }
					}
					cu.close();
				}
		}catch(SQLException ex){
			
		}
		
		return values;
	}
	
	/**
	 * The loop does not stop at the first row, so with several matches the last one wins; returns
	 * "" when nothing matches.
	 */
	@SuppressLint("Range")
	public String getAdministrationName(String tab,String listItemId,String SubListItemId){
		Cursor cu = null;

		readableDb = this.getReadableDatabase();
		String query = "";
		String name = "";
		String[] queryArgs;
		if(tab.equals("PROV")){
			query = "SELECT  NAME as ItemLabel  FROM States  WHERE OID=? ";
			queryArgs = new String[]{listItemId};

		}else{
			query = "SELECT DISTINCT AdministrationNameArabic as ItemLabel FROM Governory WHERE GovernoryOID=? AND OID=? ";
			queryArgs = new String[]{listItemId, SubListItemId};
		}
		try{
			cu =  readableDb.rawQuery(query, queryArgs);
				
				if(cu != null) {
					if(cu.getCount() > 0){
						int colIndex ;
				        while(cu.moveToNext()){
				        	colIndex = cu.getColumnIndex("ItemLabel");
				        	name = cu.getString(colIndex);
				   				        	
				        }
					}
					cu.close();
				}
		}catch(SQLException ex){
		}
		return name;
	}
	
	/**
	 * Lists every stored transaction as (OID, name); the list is empty, never null, when the table
	 * is empty or the query fails.
	 */
	@SuppressLint("Range")
	public List<SpinnerItem> getTransactionList() {
		readableDb = this.getReadableDatabase();
		String query = "SELECT TransactionOID,TransactionName FROM vew_CompanyTransactions";

		Cursor cu=null;
		List<SpinnerItem> values = new ArrayList<SpinnerItem>();
		SpinnerItem dru = null;
		try{
				cu =  readableDb.rawQuery(query, null);
				
				if(cu != null) {
					int colIndex ;
			        while(cu.moveToNext()){
			        	colIndex = cu.getColumnIndex("TransactionOID");
			        	String itemNo = cu.getString(colIndex);
			        	colIndex = cu.getColumnIndex("TransactionName");
			        	String desc = cu.getString(colIndex);
			        	dru  = new SpinnerItem(itemNo, desc);
			        	values.add(dru); 
			        }
				}
		}catch(SQLException ex){
			
		}
		
		return values;
	}
	
	/**
	 * Kinds "1", "RecivedDiffTotals" and "CollectTotals" select transactions with operator 10 or
	 * lower; "CommissionTotals" selects those whose IsCommission text is 'True'.
	 */
	@SuppressLint("Range")
	public List<SpinnerItem> getTransactionListByKind(String type) {
		readableDb = this.getReadableDatabase();

		String query = null;
		if(type.equals("1") || type.equals("RecivedDiffTotals") || type.equals("CollectTotals")){
			query = "SELECT TransactionOperator,TransactionOID,TransactionName FROM vew_CompanyTransactions Where TransactionOperator <= 10"; 
		}else if(type.equals("CommissionTotals")){
			query = "SELECT IsCommission,TransactionOID,TransactionName FROM vew_CompanyTransactions Where IsCommission='True'"; 
		}
		Cursor cu=null;
		List<SpinnerItem> values = new ArrayList<SpinnerItem>();
		SpinnerItem dru = null;
		try{
				cu =  readableDb.rawQuery(query, null);
				
				if(cu != null) {
					int colIndex ;
			        while(cu.moveToNext()){
			        	colIndex = cu.getColumnIndex("TransactionOID");
			        	String itemNo = cu.getString(colIndex);
			        	colIndex = cu.getColumnIndex("TransactionName");
			        	String desc = cu.getString(colIndex);
			        	dru  = new SpinnerItem(itemNo, desc);
			        	values.add(dru);
			        }
				}
		}catch(SQLException ex){
			
		}
		
		return values;
	}
	
	/**
	 * Same result as getListItemsByTypeSimple: the type is uppercased first and an empty match
	 * gives null.
	 */
	@SuppressLint("Range")
	public List<SpinnerItem> getListCodeItems(String type) {
		type = type.toUpperCase();
		String tab = "ListCode";
		
		readableDb = this.getReadableDatabase();
		String query = "SELECT  ItemLabel_Ar as ItemLabel,ListItemNo FROM "+tab+" WHERE ListItemType =?";
		Cursor cu=null;
		List<SpinnerItem> values = null;
		SpinnerItem dru = null;
		try{
				cu =  readableDb.rawQuery(query, new String[]{type});
				
				if(cu != null) {
					if(cu.getCount() > 0){
						values = new ArrayList<SpinnerItem>();
						int colIndex ;
				        while(cu.moveToNext()){
				        	colIndex = cu.getColumnIndex("ListItemNo");
				        	String itemNo = cu.getString(colIndex);
				        	colIndex = cu.getColumnIndex("ItemLabel");
				        	String desc = cu.getString(colIndex);
				        	dru  = new SpinnerItem(itemNo, desc);
				        	values.add(dru);
				   		
				        }
					}
				}
				cu.close();
		}catch(SQLException ex){
			
		}
		
		return values;
	}
	
	/**
	 * Sets isVerified to the text "true" together with the new key, which is the value
	 * hasNoVerifiedUser and getUserData("") query for.
	 */
	public boolean verifyUser(String name, String encKey) {
    	
    	writableDb = this.getWritableDatabase();
        ContentValues args = new ContentValues();
        args.put("isVerified", "true");
        args.put("EncodeKey", encKey);

        return writableDb.update("UserData", args, "lower(UserId)=?", new String[]{name.toLowerCase()}) != -1;
    }
	
	/**
	 * The delete before the insert keeps one row per network ID, because the table has no key to
	 * reject duplicates.
	 */
	public void addFavorite(String value){
		writableDb = this.getWritableDatabase();
		writableDb.delete("FavorateNwTable", "FavNwID = ?", new String[]{value});
		ContentValues args = new ContentValues();
		args.put("FavNwID", value);
		writableDb.insert("FavorateNwTable",null,args);
	}
	
	/**
	 * Same lookup as getServiceMinimumParamValue, except that a query failure also yields the
	 * fallback or rather than null.
	 */
	@SuppressLint("Range")
	public String getSysParamOr(String value,String or){
		
		
		readableDb = this.getReadableDatabase();
		String query = "SELECT * FROM SysParams WHERE upper(OID)=? AND parameterType='SERVICEMINIMUMS'";
		Cursor cu=null;
		String val = or;
		
		try {
		    cu = readableDb.rawQuery( query, new String[]{value.toUpperCase()});
		    
	        
		    int colIndex ;
		    if(cu != null){
		    	
		    	while(cu.moveToNext()){ 
		    		colIndex = cu.getColumnIndex("ParameterValue");
		    		val = cu.getString(colIndex);
		    		break;
		    	}
		    	
		    	cu.close();
		    }
		    
		} catch(SQLException e){
		}
        
		return val;
	}
	
	/**
	 * Returns a one-element array with the first stored network ID, or null when NwTable is empty.
	 */
	@SuppressLint("Range")
	public String[] getFirstNetworkId(){
		readableDb = this.getReadableDatabase();
		Cursor cu=null;
		String[] vals = null;
		try {
		    cu = readableDb.rawQuery( "SELECT NwID FROM NwTable ", null);
		    
		    int colIndex ;
		    while( cu.moveToNext() ){
		    	vals = new String[1];
		    	colIndex = cu.getColumnIndex("NwID");
		    	vals[0] = cu.getString(colIndex);
		    	break;
		    }
		    
		    cu.close(); 
		} catch(SQLException e){
		}
		
		return vals;
		
	}
	
	/**
	 * The SELECT text comes from a string resource; "****" is replaced by Type and "XXXX" by Code
	 * after doubling their single quotes, so a code of a'b is inserted as a''b. Providers get the
	 * bare label; others get it wrapped between two resource strings. Returns "" when nothing
	 * matches.
	 */
	@SuppressLint("Range")
	public String getCodeValueWithCost(String Code, String Type, boolean isProvider) {
		String val = "";
		readableDb = this.getReadableDatabase();
		String query = WebServiceClient.appContext.getResources().getString(R.string.sql_get_value_code).replace("****", Type.replace("'", "''")).replace("XXXX", Code.replace("'", "''"));
		Cursor cu=null;
		
		try{
			cu =  readableDb.rawQuery(query, null);
			
			if(cu != null) {
				if(cu.getCount() > 0 ){
					int colIndex ;
					if(cu.moveToNext()){
						colIndex = cu.getColumnIndex("ItemLabel");
						if(isProvider){
							val = cu.getString(colIndex);
						}else{
							val = WebServiceClient.appContext.getResources().getString(R.string.act_oper_cost) + cu.getString(colIndex) + " "+WebServiceClient.appContext.getResources().getString(R.string.act_rial);
						}
						
					}
				} 
				cu.close();
				
			}
			}catch(SQLException ex){
				
			}
		
		return val; 
	}
	
	/**
	 * Same query building as getCodeValueWithCost, returning the bare label of the first row or
	 * "".
	 */
	@SuppressLint("Range")
	public String getCodeLabel(String Code, String Type) {
		String val = "";
		readableDb = this.getReadableDatabase();
		String query = WebServiceClient.appContext.getResources().getString(R.string.sql_get_value_code).replace("****", Type.replace("'", "''")).replace("XXXX", Code.replace("'", "''"));
		Cursor cu=null;
		
		try{
			cu =  readableDb.rawQuery(query, null);
			
			if(cu != null) {
				if(cu.getCount() > 0 ){
					int colIndex ;
					if(cu.moveToNext()){
						colIndex = cu.getColumnIndex("ItemLabel");
						val = cu.getString(colIndex);
						
					}
				} 
				cu.close();
				
			}
			}catch(SQLException ex){
				
			}
		return val; 
	}
	
	/**
	 * Returns 0 when the ver table is empty, missing or unreadable, as it is after onUpgrade
	 * rebuilds the schema.
	 */
	@SuppressLint("Range")
    public int getSyncNum() {
		readableDb = this.getReadableDatabase();
        Cursor query = null;
        int syncNum = 0;
        
        try{
        	query = readableDb.rawQuery("SELECT SyncNum FROM ver", null);
        	if(query != null) {

        		if(query.getCount() > 0){
        			if(!query.moveToNext()){
        				return 0;
        			}
        			syncNum = query.getInt(query.getColumnIndex("SyncNum"));
        		}

        		query.close();
			}
        	
        } catch(SQLException e){
            return 0;
        }
        
        return syncNum;
    }

	/**
	 * Keeps a single row holding the schema version and the given sync number, which getSyncNum
	 * reads back.
	 */
	public void saveVersion(String v) {
		writableDb = this.getWritableDatabase();
		writableDb.delete("ver", null, null);
		ContentValues args = new ContentValues();
		args.put("verNo", DB_VERSION);
		args.put("SyncNum",v);
		writableDb.insert("ver",null,args);
		
		return ;
	}

	/**
	 * Input order is id, sender, title, text, date. NotifyId is the primary key, so saving an ID
	 * twice makes the insert fail without an error being thrown.
	 */
	public void saveNotification(String[] not) {
		writableDb = this.getWritableDatabase();
		ContentValues args = new ContentValues();
		args.put("NotifyId", not[0]);
		args.put("NotifyTitle",not[2]);
		args.put("NotifyText",not[3]);
		args.put("NotifyDate",not[4]);
		args.put("NotifySender",not[1]);
		writableDb.insert("iNotification",null,args);
		return ;
	}

	/**
	 * Orders notifications numerically by ID, up to 500. Each record joins id, sender, title, text
	 * and date with "$$", ends with a fixed "0" field, and records are separated by ",,", so one
	 * record gives "7$$S$$T$$X$$D$$0". The last two characters are cut to drop the trailing
	 * separator; no rows give "".
	 */
	@SuppressLint("Range")
	public String getNotifications() {
		String retval = "";
		String query = "Select *  from iNotification ORDER BY cast(NotifyId as integer) LIMIT 500";
		Cursor cue = null;
		int colIndex = 0;
		readableDb = this.getReadableDatabase();
		try {
		   cue = readableDb.rawQuery(query, null);
		   
		    
		   if(cue != null) {
			   if(cue.getCount() >0){
			    	
			    while(cue.moveToNext()){
			    	colIndex = cue.getColumnIndex("NotifyId");
			    	retval += cue.getString(colIndex)+"$$";
			    	colIndex = cue.getColumnIndex("NotifySender");
			    	
			    	retval += cue.getString(colIndex)+"$$";
			    	colIndex = cue.getColumnIndex("NotifyTitle");
			    	retval += cue.getString(colIndex)+"$$";
			    	colIndex = cue.getColumnIndex("NotifyText");
			    	retval += cue.getString(colIndex)+"$$";
			    	colIndex = cue.getColumnIndex("NotifyDate");
			    	retval += cue.getString(colIndex)+"$$";
			    	retval += "0";
			    	retval += ",,";
			    }
			    
			    if(!retval.equals(""))
			    	retval = retval.substring(0,retval.length() - 2);
			   }
		        cue.close();
		   }
		  
		    
		   
		} catch(SQLException e){
			
		}

		return retval;
	}
	
	/**
	 * Clears networks and their categories together so no category stays behind without its
	 * network.
	 */
	public void clearNetworks() {
		
		writableDb = this.getWritableDatabase();
		writableDb.delete("NwTable", null, null);
		writableDb.delete("CategoryNwTable", null, null);
		
	}
	
	private static final int DB_VERSION = 6;
	
	
	  /**
	   * Called by SQLiteOpenHelper only when the database file does not exist yet. Column names
	   * written by the save methods must match these definitions exactly, including the existing
	   * spellings.
	   */
	  @Override
	    public void onCreate(SQLiteDatabase db) {
		  StringBuilder sb = new StringBuilder();
		  sb.append(" CREATE TABLE IF NOT EXISTS 'vew_CompanyTransactions' ( 'TransactionOID' INTEGER PRIMARY KEY NOT NULL, 'TransactionName'\tTEXT, 'TransactionOperator'\tINTEGER, 'TransactionAmountType' INTEGER, 'IsRequest'\tINTEGER, 'IsCommission'\tINTEGER, 'status'\tINTEGER, 'ServiceMinimum'\tNUMERIC, " +
					"'CategoriesSynchTag'\tTEXT, 'GroupsCodeList'\tTEXT, 'MobileNumberField'\tINTEGER, 'MobileTypeField'\tINTEGER, 'EmailField'\tINTEGER, " +
					"'PlayerIDField'\tINTEGER, 'PlayerNameField'\tINTEGER, 'ZoneIDField'\tINTEGER, 'BannerImageURL'\tTEXT, 'IconImageURL'\tTEXT)");
			
			db.execSQL(sb.toString());
		  
			db.execSQL("CREATE TABLE IF NOT EXISTS 'CategoryNwTable' ('NwId' TEXT   NOT NULL,'CatID' TEXT PRIMARY KEY NOT NULL,'CatName' TEXT,'CatPrice' TEXT,'CatDesc' TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS 'CurrencyTable' ('CurrencyOID' INTEGER PRIMARY KEY  NOT NULL,'CurrencyName' TEXT,'CurrencyCode' TEXT,'SellPrice' INTEGER,'BuyPrice' INTEGER,'Status' INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS 'FavorateNwTable' ('FavNwID' TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS 'ListCode' ('ListItemNo' TEXT NOT NULL,'ListItemType' TEXT NOT NULL,'ItemLabel_Ar' TEXT,'ItemLabel_En' TEXT,'ListItemOrder' INTEGER,'ItemDesc' TEXT,'ItemCatId' TEXT,'TransId' TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS 'NwTable' ('NwID' TEXT PRIMARY KEY NOT NULL,'NwName' TEXT,'NwAdrss' TEXT,'NwProv' TEXT,'NwGov' TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS 'PricePlanDetails' ('TransactionOID' INTEGER NOT NULL,'CategoryOID' TEXT  NOT NULL,'PricingType' INTEGER, 'Factor' NUMERIC,'SecondPricingType' INTEGER,'SecondFactor' NUMERIC, PRIMARY KEY ('TransactionOID', 'CategoryOID'))");
			db.execSQL("CREATE TABLE IF NOT EXISTS 'SysParams' ('OID' TEXT NOT NULL,'ParameterValue' TEXT NOT NULL,'parameterType' TEXT NOT NULL)");
			db.execSQL("CREATE TABLE IF NOT EXISTS 'iDaily' ('TrNo' TEXT ,'TrDate' TEXT,'TrType' TEXT ,'TrAmount' TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS 'iOffer_ADSL' ('OfferId' TEXT PRIMARY KEY NOT NULL,'OfferNameEn' TEXT,'OfferNameAr' TEXT,'OfferSpeed' TEXT,'OfferSize' TEXT,'OfferPeriod' TEXT,'OfferCost' TEXT,'status' INTEGER, 'DesplayOrder' INTEGER)");
			db.execSQL(" CREATE TABLE IF NOT EXISTS 'transactionCategories' ( 'TransactionOID' INTEGER  NOT NULL, 'CategoryOID' TEXT NOT NULL, 'CategoryPrice'\tNUMERIC, 'ArabicName'\tTEXT, 'EnglishName'\tTEXT, 'DefaultPrice'\tNUMERIC, 'Description'\tTEXT, 'Status'\tINTEGER, 'Units'\tNUMERIC, 'IsMainOffer'\tINTEGER, 'UIMType'\tINTEGER, 'BundleType'\tINTEGER, 'CategoryType'\tTEXT, 'DesplayOrder'\tINTEGER, 'MobileType'\tINTEGER, 'OfferRequiredBalance'\tNUMERIC, 'ActualCategoryPrice'\tNUMERIC , PRIMARY KEY ('TransactionOID', 'CategoryOID'))");
			db.execSQL("CREATE TABLE IF NOT EXISTS 'ver' ('verNo' INTEGER ,'SyncNum' INTEGER)");
			db.execSQL("  CREATE TABLE IF NOT EXISTS 'UserData' ( 'UserId' TEXT\tPRIMARY KEY  NOT NULL  , 'UserPwd'\tTEXT, 'PinCode'\tTEXT, 'EncodeKey'\tTEXT, 'RegDate'\tTEXT NOT NULL, 'isVerified'\tTEXT, 'UserPhone'\tTEXT, 'UserMail'\tTEXT, 'UserFax'\tTEXT, 'SmsNum'\tTEXT)");
			db.execSQL("CREATE TABLE 'iNotification' ('NotifyId' text NOT NULL,'NotifyTitle' TEXT,'NotifyText' TEXT NOT NULL,'NotifyDate' TEXT,'NotifySender' TEXT,PRIMARY KEY('NotifyId'))");
			db.execSQL("CREATE TABLE IF NOT EXISTS 'Operators' ('oid' INTEGER NOT NULL,'OpName' TEXT,'status' INTEGER,'RegEx' TEXT,'OpNumLength' INTEGER,'OpNumPrefix' TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS 'CustomerInfo' ('About' TEXT  ,'ContactInfo' TEXT,'CustomerServiceNumbers' TEXT,'Conditions' TEXT,'ProviderNumber' TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS 'States' ('OID' INTEGER PRIMARY KEY  ,'NAME' TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS 'Governory' ('OID' INTEGER PRIMARY KEY ,'GovernoryOID'  INTEGER ,'AdministrationNameArabic' TEXT)");

			db.execSQL("CREATE TABLE IF NOT EXISTS 'TradInfo' ('oid' TEXT NOT NULL,'USERID' TEXT,'USERNAME' TEXT,'MobileNo' TEXT,'CommercialName' TEXT)");

	    }

	/**
	 * Runs for any version change, in either direction, and drops every table, so all stored rows,
	 * user data and favorites included, are lost before onCreate rebuilds the empty schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql = " TABLE IF EXISTS ";
		db.execSQL("DROP "+sql+" 'vew_CompanyTransactions'");
		db.execSQL("DROP "+sql+" 'CategoryNwTable'");
		db.execSQL("DROP "+sql+" 'CurrencyTable'");
		db.execSQL("DROP "+sql+" 'FavorateNwTable'");
		db.execSQL("DROP "+sql+" 'ListCode'");
		db.execSQL("DROP "+sql+" 'NwTable'");
		db.execSQL("DROP "+sql+" 'PricePlanDetails'");
		db.execSQL("DROP "+sql+" 'SysParams'");
		db.execSQL("DROP "+sql+" 'iDaily'");
		db.execSQL("DROP "+sql+" 'iOffer_ADSL'");
		db.execSQL("DROP "+sql+" 'transactionCategories'");
		db.execSQL("DROP "+sql+" 'ver'");
		db.execSQL("DROP "+sql+" 'UserData'");
		db.execSQL("DROP "+sql+" 'iNotification'");
		db.execSQL("DROP "+sql+" 'Operators'");
		db.execSQL("DROP "+sql+" 'CustomerInfo'");
		db.execSQL("DROP "+sql+" 'States'");
		db.execSQL("DROP "+sql+" 'Governory'");
		db.execSQL("DROP "+sql+" 'TradInfo'");
		
		onCreate(db);
	}
	
	
	/**
	 * Formats the current local day as eight digits, year, month, day; this key is the TrDate that
	 * saveDailyTransaction writes and getDailyAmount matches.
	 */
	public String getTodayKey() {
		String retval = "";
    	Calendar cal = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		retval = formatter.format(cal.getTime());
		
		// normalise Arabic-Indic digits to ASCII digits
		retval = retval.replace("\u0660", "0");
		retval = retval.replace("\u0661", "1");
		retval = retval.replace("\u0662", "2");
		retval = retval.replace("\u0663", "3");
		retval = retval.replace("\u0664", "4");
		retval = retval.replace("\u0665", "5");
		retval = retval.replace("\u0666", "6");
		retval = retval.replace("\u0667", "7");
		retval = retval.replace("\u0668", "8");
		retval = retval.replace("\u0669", "9");
		
		return retval;
	}
	
	/**
	 * Each call appends a new row dated today; nothing is replaced or summed.
	 */
	public void saveDailyTransaction(String tr_trno, String tr_type, String tr_amount) {
		writableDb = this.getWritableDatabase();
		
		ContentValues args = new ContentValues();
		args.put("TrNo", tr_trno);
		args.put("TrDate", getTodayKey());
		args.put("TrType", tr_type);
		args.put("TrAmount", tr_amount);
		writableDb.insert("iDaily",null,args);
		
		
	}
	
	/**
	 * Returns the amount of the first row for this number today, also filtered by type when
	 * transType is true; returns "" when none exists. Rows from earlier days never match because
	 * the date key changes.
	 */
	@SuppressLint("Range")
	public String getDailyAmount(String trNo, String trType,boolean transType) {
		String retval="";
		readableDb = this.getReadableDatabase();
		String query = "SELECT * FROM iDaily WHERE TrNo=? AND TrDate = ?";
		String[] queryArgs = new String[]{trNo, getTodayKey()};
		if(transType == true) {
			query="SELECT * FROM iDaily WHERE TrNo=? AND TrType=? AND TrDate = ?";
			queryArgs = new String[]{trNo, trType, getTodayKey()};
		}
		Cursor cu=null;
		try{
				cu =  readableDb.rawQuery(query, queryArgs);
				if(cu != null) {
					int colIndex ;
					if(cu.moveToNext()){
						colIndex = cu.getColumnIndex("TrAmount");
						retval = cu.getString(colIndex);
					}
					cu.close();
				}
			
		}catch(SQLException ex){
			
		}
		
		return retval;
		
	}
	
	/**
	 * field names a CustomerInfo column; only the single row kept by saveCustomerInfo is read, and
	 * null comes back when the table is empty.
	 */
	@SuppressLint("Range")
	public String getCustomerInfoField(String field){
		String retval=null;
		readableDb = this.getReadableDatabase();
		String query = "SELECT * FROM CustomerInfo";
		Cursor cu=null;
		int colIndex;
		try{
			
			cu =  readableDb.rawQuery(query, null);
			
			if(cu != null && cu.moveToNext()){
				
				colIndex = cu.getColumnIndex(field);
				retval = cu.getString(colIndex);
			}
			cu.close();
		}catch(SQLException ex){
		}
		return retval;
	}

	@SuppressLint("Range")
	public String getUimType(String catId) {
		String retval = "";
		
		readableDb = this.getReadableDatabase();
		String query = "Select UIMType from transactionCategories WHERE CategoryOID=?";
		Cursor cu = null;
		try{
				cu = readableDb.rawQuery(query, new String[]{catId});
				
				if(cu != null) {
						while(cu.moveToNext()){
				        	int colIndex = cu.getColumnIndex("UIMType");
				        	retval = cu.getString(colIndex);
				        	break;
				        	
				        }
						cu.close();
				}
		}catch (SQLException ex) {
		}
		
		return retval;
	}
    
}
