/*
 * Serves the drug dictionary. The first call that needs it copies every entry of the JSON array in
 * the app's assets into the drug table, and later calls read that table. Each entry is stored with
 * its id, its name for LIKE searches and its whole JSON, which queryDrugs turns back into
 * DrugEntity objects. GetAllDrugList keeps the full list in memory after its first read, while the
 * two searches query the table every time.
 */
package com.quarator.emr.android.common.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quarator.emr.android.common.dao.entity.DrugEntity;

/**
 * 系统数据：药品字典。随应用发布的assets/drugs.json在第一次使用时装入本地数据库。
 */
public class SystemDataManager {
	private static final String TAG = "SystemDataManager";
	private static final String DRUG_FILE = "drugs.json";

	private static SystemDataManager instance;

	private final LocalDatabase mDb;
	/** All drugs ordered by id; read once and kept, the dictionary never changes. */
	private List<DrugEntity> mAllDrugs;

	private SystemDataManager(LocalDatabase db) {
		mDb = db;
	}

	public static synchronized SystemDataManager getInstance(Context ctx) {
		LocalDatabase db = LocalDatabase.getInstance(ctx);
		if (instance == null || instance.mDb != db) {
			instance = new SystemDataManager(db);
		}
		return instance;
	}

	/** Every drug of the dictionary, ordered by id; a new list the caller may change. */
	public synchronized List<DrugEntity> GetAllDrugList() {
		if (mAllDrugs == null) {
			loadDrugs();
			// loadDrugs runs first so the cached list is not taken from a table that was never
			// filled. If the asset cannot be read, the empty result is cached and this method does
			// not try again.
			mAllDrugs = queryDrugs(null, null);
		}
		// The caller gets a copy, so changing it cannot change the cache.
		return new ArrayList<DrugEntity>(mAllDrugs);
	}

	/** Drugs whose name contains the given text; empty for no match. */
	public synchronized List<DrugEntity> SearchDrugByName(String name) {
		loadDrugs();
		return queryDrugs("name LIKE ? ESCAPE '\\'", new String[] { LocalDatabase.likeArg(name) });
	}

	/** The drug with this id as a list of zero or one element. */
	public synchronized List<DrugEntity> SearchDrugByID(int id) {
		loadDrugs();
		return queryDrugs(LocalDatabase.ID + " = ?", new String[] { String.valueOf(id) });
	}

	private List<DrugEntity> queryDrugs(String selection, String[] args) {
		List<DrugEntity> list = new ArrayList<DrugEntity>();
		Cursor c = mDb.getReadableDatabase().query(LocalDatabase.TABLE_DRUG,
				new String[] { LocalDatabase.DATA }, selection, args, null, null, LocalDatabase.ID);
		try {
			while (c.moveToNext()) {
				// A row whose JSON gives no entity is skipped instead of added as null.
				DrugEntity drug = LocalDatabase.fromJson(c.getString(0), DrugEntity.class);
				if (drug != null) {
					list.add(drug);
				}
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** Fills the drug table from the shipped data file when it is empty. */
	private void loadDrugs() {
		SQLiteDatabase db = mDb.getWritableDatabase();
		// A non-empty table means the file was loaded earlier, so it is read at most once per
		// database. All the inserts share one transaction, so a half-filled table cannot stop a
		// reload.
		if (DatabaseUtils.queryNumEntries(db, LocalDatabase.TABLE_DRUG) > 0) {
			return;
		}
		JsonArray drugs;
		try {
			InputStream in = mDb.getContext().getAssets().open(DRUG_FILE);
			try {
				Reader reader = new InputStreamReader(in, "UTF-8");
				// The whole file is parsed before any insert, so a read error leaves the table
				// empty and the next search tries again.
				drugs = new JsonParser().parse(reader).getAsJsonArray();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "cannot read " + DRUG_FILE, e);
			return;
		}
		db.beginTransaction();
		try {
			for (JsonElement e : drugs) {
				JsonObject drug = e.getAsJsonObject();
				ContentValues values = new ContentValues();
				// The dictionary's own id becomes the row's local id, which is what SearchDrugByID
				// matches.
				values.put(LocalDatabase.ID, drug.get("id").getAsInt());
				values.put("name", drug.get("name").getAsString());
				values.put(LocalDatabase.DATA, drug.toString());
				db.insert(LocalDatabase.TABLE_DRUG, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
