/*
 * Stores ledger entries and captured candidates in one SQLite database, with one shared instance
 * per process obtained through get. The tx table holds entries and the capture table holds raw
 * captured items that may later be linked to an entry by tx_id. Entries are soft-deleted and carry
 * uuid, updated_at and dirty so a sync layer can work with them: dirtyTransactions lists changed
 * rows to upload, markClean clears the flag after a successful push, and applyRemote merges
 * incoming rows. Every query closes its Cursor in a finally block.
 */
package com.valronix.ledger.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LedgerDb extends SQLiteOpenHelper {
  private static final String NAME="valronix.db";
  /**
   * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, so each bump
   * needs a matching oldV branch there.
   */
  private static final int VERSION=2;
  private static LedgerDb instance;
  /**
   * Synchronized so that two threads cannot both see null and build two helpers on the same file.
   * The application context is kept, so the instance does not hold on to the caller's Activity.
   */
  public static synchronized LedgerDb get(Context c){
    if(instance==null)instance=new LedgerDb(c.getApplicationContext());
    return instance;
  }
  private LedgerDb(Context c){super(c,NAME,null,VERSION);}

  /**
   * Runs only on a fresh install and builds the version-2 schema directly, so onUpgrade does not
   * run in that case.
   */
  @Override public void onCreate(SQLiteDatabase d){
    d.execSQL("CREATE TABLE tx ("
        +"id INTEGER PRIMARY KEY AUTOINCREMENT,"
        +"type INTEGER NOT NULL DEFAULT 0,"
        +"amount INTEGER NOT NULL DEFAULT 0,"
        +"category TEXT NOT NULL DEFAULT '其他',"
        +"note TEXT NOT NULL DEFAULT '',"
        +"account TEXT NOT NULL DEFAULT '现金',"
        +"happened_at INTEGER NOT NULL DEFAULT 0,"
        +"created_at INTEGER NOT NULL DEFAULT 0,"
        +"source TEXT NOT NULL DEFAULT 'manual',"
        +"source_pkg TEXT NOT NULL DEFAULT '',"
        +"auto_key TEXT,"
        +"uuid TEXT,"
        +"updated_at INTEGER NOT NULL DEFAULT 0,"
        +"dirty INTEGER NOT NULL DEFAULT 1,"
        +"deleted INTEGER NOT NULL DEFAULT 0)");
    d.execSQL("CREATE INDEX idx_tx_time ON tx(happened_at)");
    // SQLite treats NULLs as distinct in a unique index, so any number of manual entries with no
    // auto_key can coexist, while a repeated non-null key is rejected.
    d.execSQL("CREATE UNIQUE INDEX idx_tx_auto ON tx(auto_key)");
    d.execSQL("CREATE UNIQUE INDEX idx_tx_uuid ON tx(uuid)");
    createCaptureTable(d);
  }

  private void createCaptureTable(SQLiteDatabase d){
    d.execSQL("CREATE TABLE capture ("
        +"id INTEGER PRIMARY KEY AUTOINCREMENT,"
        +"pkg TEXT NOT NULL DEFAULT '',"
        +"title TEXT NOT NULL DEFAULT '',"
        +"body TEXT NOT NULL DEFAULT '',"
        +"amount INTEGER NOT NULL DEFAULT 0,"
        +"type INTEGER NOT NULL DEFAULT 0,"
        +"category TEXT NOT NULL DEFAULT '其他',"
        +"confidence REAL NOT NULL DEFAULT 0,"
        +"occurred_at INTEGER NOT NULL DEFAULT 0,"
        +"created_at INTEGER NOT NULL DEFAULT 0,"
        +"status INTEGER NOT NULL DEFAULT 0,"
        +"tx_id INTEGER NOT NULL DEFAULT 0,"
        +"auto_key TEXT NOT NULL UNIQUE)");
    // The (status, created_at) index matches the filter and sort used by captures and
    // pendingCount.
    d.execSQL("CREATE INDEX idx_capture_status ON capture(status, created_at)");
  }

  /**
   * Upgrades from version 1 by adding the sync columns and then giving every existing row its own
   * uuid and marking it dirty, so all of it is uploaded on the next sync.
   */
  @Override public void onUpgrade(SQLiteDatabase d,int oldV,int newV){
    if(oldV<2){
      d.execSQL("ALTER TABLE tx ADD COLUMN uuid TEXT");
      d.execSQL("ALTER TABLE tx ADD COLUMN updated_at INTEGER NOT NULL DEFAULT 0");
      d.execSQL("ALTER TABLE tx ADD COLUMN dirty INTEGER NOT NULL DEFAULT 1");
      d.execSQL("ALTER TABLE tx ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0");
      // The ids are read into a list first, so no rows are updated while the cursor over the same
      // table is still open.
      List<Long> ids=new ArrayList<>();
      Cursor c=d.query("tx",new String[]{"id"},null,null,null,null,null);
      try{while(c.moveToNext())ids.add(c.getLong(0));}finally{c.close();}
      for(Long id:ids){
        android.content.ContentValues v=new android.content.ContentValues();
        v.put("uuid",UUID.randomUUID().toString());
        v.put("updated_at",System.currentTimeMillis());
        v.put("dirty",1);
        v.put("deleted",0);
        d.update("tx",v,"id=?",new String[]{String.valueOf(id)});
      }
      // The index is created after the backfill, when each row already has its own random uuid.
      d.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_tx_uuid ON tx(uuid)");
    }
  }

  /**
   * This mutates its argument: a missing uuid or a non-positive updatedAt is filled in on the
   * caller's object, so after an insert t.uuid matches the stored row. auto_key is left out, so
   * updates never change it.
   */
  private android.content.ContentValues txValues(Transaction t){
    if(t.uuid==null||t.uuid.isEmpty())t.uuid=UUID.randomUUID().toString();
    if(t.updatedAt<=0)t.updatedAt=System.currentTimeMillis();
    android.content.ContentValues v=new android.content.ContentValues();
    v.put("type",t.type);
    v.put("amount",t.amount);
    v.put("category",t.category);
    v.put("note",t.note==null?"":t.note);
    v.put("account",t.account==null?"现金":t.account);
    v.put("happened_at",t.happenedAt);
    v.put("created_at",t.createdAt>0?t.createdAt:System.currentTimeMillis());
    v.put("source",t.source==null?"manual":t.source);
    v.put("source_pkg",t.sourcePkg==null?"":t.sourcePkg);
    v.put("uuid",t.uuid);
    v.put("updated_at",t.updatedAt);
    v.put("dirty",t.dirty?1:0);
    v.put("deleted",t.deleted?1:0);
    return v;
  }

  // 插入一笔账。auto_key 非空时，重复记录被唯一索引忽略，返回 -1。
  public long insertTransaction(Transaction t){
    android.content.ContentValues v=txValues(t);
    if(t.autoKey!=null&&!t.autoKey.isEmpty())v.put("auto_key",t.autoKey);
    // With CONFLICT_IGNORE, a clash on auto_key or uuid yields -1 instead of an exception, and
    // that -1 is also written to t.id.
    long id=getWritableDatabase().insertWithOnConflict("tx",null,v,SQLiteDatabase.CONFLICT_IGNORE);
    t.id=id;
    return id;
  }

  /**
   * Stamps the current time, sets dirty and clears deleted, so an edit always counts as a newer
   * local change for sync. It returns the number of rows changed, which is 0 when t.id matches no
   * row.
   */
  public int updateTransaction(Transaction t){
    t.updatedAt=System.currentTimeMillis();
    t.dirty=true;
    t.deleted=false;
    android.content.ContentValues v=txValues(t);
    return getWritableDatabase().update("tx",v,"id=?",new String[]{String.valueOf(t.id)});
  }

  /**
   * The row is kept with deleted=1 and dirty=1 so the deletion can still be uploaded. Readers that
   * filter deleted=0 stop seeing it.
   */
  public void deleteTransaction(long id){
    getWritableDatabase().execSQL("UPDATE tx SET deleted=1, dirty=1, updated_at=? WHERE id=?",
        new Object[]{System.currentTimeMillis(), id});
  }

  public Transaction getTransaction(long id){
    Cursor c=getReadableDatabase().query("tx",null,"id=? AND deleted=0",new String[]{String.valueOf(id)},null,null,null,"1");
    try{if(c.moveToFirst())return readTransaction(c);return null;}finally{c.close();}
  }

  /**
   * Unlike getTransaction, this does not filter deleted, so applyRemote can find and overwrite
   * soft-deleted rows too.
   */
  public Transaction getTransactionByUuid(String uuid){
    if(uuid==null||uuid.isEmpty())return null;
    Cursor c=getReadableDatabase().query("tx",null,"uuid=?",new String[]{uuid},null,null,null,"1");
    try{if(c.moveToFirst())return readTransaction(c);return null;}finally{c.close();}
  }

  /**
   * Half-open range: from is inclusive and to is exclusive, so adjacent periods such as
   * consecutive days do not count the boundary millisecond twice.
   */
  public List<Transaction> transactions(long from,long to){
    List<Transaction> out=new ArrayList<>();
    Cursor c=getReadableDatabase().query("tx",null,"happened_at>=? AND happened_at<? AND deleted=0",
        new String[]{String.valueOf(from),String.valueOf(to)},null,null,"happened_at DESC, id DESC");
    try{while(c.moveToNext())out.add(readTransaction(c));}finally{c.close();}
    return out;
  }

  // 不限时间范围搜索，最多 500 条，按备注、分类、账户、来源、金额文本和日期匹配。
  public List<Transaction> searchTransactions(String query, int typeFilter, String categoryFilter) {
    StringBuilder where = new StringBuilder("deleted=0");
    List<String> args = new ArrayList<>();
    // Any typeFilter other than 0 or 1, such as -1, applies no type condition.
    if (typeFilter == Transaction.TYPE_EXPENSE || typeFilter == Transaction.TYPE_INCOME) {
      where.append(" AND type=?");
      args.add(String.valueOf(typeFilter));
    }
    if (categoryFilter != null && !categoryFilter.trim().isEmpty()) {
      where.append(" AND category=?");
      args.add(categoryFilter.trim());
    }
    String q = query == null ? "" : query.trim();
    if (!q.isEmpty()) {
      // The text columns use the escaped pattern with ESCAPE '\', so a % or _ typed by the user
      // matches literally.
      String like = "%" + escapeLike(q) + "%";
      where.append(" AND (note LIKE ? ESCAPE '\\'");
      where.append(" OR category LIKE ? ESCAPE '\\'");
      where.append(" OR account LIKE ? ESCAPE '\\'");
      where.append(" OR source LIKE ? ESCAPE '\\'");
      where.append(" OR printf('%.2f', amount / 100.0) LIKE ?");
      where.append(" OR strftime('%Y-%m-%d', happened_at / 1000, 'unixepoch', 'localtime') LIKE ?");
      where.append(")");
      // The argument order must follow the placeholders: four escaped patterns for the text
      // columns, then the raw pattern for the amount and then for the date.
      for (int i = 0; i < 4; i++) args.add(like);
      args.add("%" + q + "%");
      args.add("%" + q + "%");
    }
    SQLiteDatabase db = getReadableDatabase();
    Cursor c = db.query("tx", null, where.toString(), args.toArray(new String[0]), null, null,
        "happened_at DESC, id DESC", "500");
    List<Transaction> out = new ArrayList<>();
    try {
      while (c.moveToNext()) out.add(readTransaction(c));
    } finally {
      c.close();
    }
    return out;
  }

  /**
   * The backslash is replaced first, so the backslashes added for % and _ are not doubled again.
   * For example, 5%_a becomes 5\%\_a.
   */
  private static String escapeLike(String s) {
    return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
  }

  public List<Transaction> allTransactions(){
    List<Transaction> out=new ArrayList<>();
    // Oldest first, in contrast to the newest-first order of transactions and searchTransactions.
    Cursor c=getReadableDatabase().query("tx",null,"deleted=0",null,null,null,"happened_at ASC, id ASC");
    try{while(c.moveToNext())out.add(readTransaction(c));}finally{c.close();}
    return out;
  }

  public List<Transaction> dirtyTransactions(){
    List<Transaction> out=new ArrayList<>();
    // Soft-deleted rows are included on purpose so deletions reach the remote side. They come
    // oldest change first.
    Cursor c=getReadableDatabase().query("tx",null,"dirty=1",null,null,null,"updated_at ASC");
    try{while(c.moveToNext())out.add(readTransaction(c));}finally{c.close();}
    return out;
  }

  /**
   * Flags every row, deleted ones included, so the next sync uploads the whole table again.
   */
  public void markAllDirty(){
    getWritableDatabase().execSQL("UPDATE tx SET dirty=1");
  }

  public int pendingSyncCount(){
    Cursor c=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM tx WHERE dirty=1",null);
    try{return c.moveToFirst()?c.getInt(0):0;}finally{c.close();}
  }

  /**
   * Type 1 goes to income and the sum of any other type group goes to expense, while count adds
   * the rows of every group. For example, type 0 rows of 500 and 300 and a type 1 row of 1000 give
   * expense 800, income 1000 and count 3.
   */
  public Summary summary(long from,long to){
    Summary s=new Summary();
    Cursor c=getReadableDatabase().rawQuery(
        "SELECT type, SUM(amount), COUNT(*) FROM tx WHERE happened_at>=? AND happened_at<? AND deleted=0 GROUP BY type",
        new String[]{String.valueOf(from),String.valueOf(to)});
    try{
      while(c.moveToNext()){
        int type=c.getInt(0); long sum=c.getLong(1); int n=c.getInt(2);
        if(type==Transaction.TYPE_INCOME)s.income=sum; else s.expense=sum;
        s.count+=n;
      }
    }finally{c.close();}
    return s;
  }

  /**
   * Categories with the largest total come first, and categories with no rows in the range do not
   * appear.
   */
  public List<CategoryTotal> categoryTotals(long from,long to,int type){
    List<CategoryTotal> out=new ArrayList<>();
    Cursor c=getReadableDatabase().rawQuery(
        "SELECT category, SUM(amount), COUNT(*) FROM tx WHERE happened_at>=? AND happened_at<? AND type=? AND deleted=0 GROUP BY category ORDER BY SUM(amount) DESC",
        new String[]{String.valueOf(from),String.valueOf(to),String.valueOf(type)});
    try{
      while(c.moveToNext())out.add(new CategoryTotal(c.getString(0),c.getLong(1),c.getInt(2)));
    }finally{c.close();}
    return out;
  }

  /**
   * Counts entries whose source is anything other than manual in the half-open range.
   */
  public int autoCount(long from,long to){
    Cursor c=getReadableDatabase().rawQuery(
        "SELECT COUNT(*) FROM tx WHERE happened_at>=? AND happened_at<? AND deleted=0 AND source!='manual'",
        new String[]{String.valueOf(from),String.valueOf(to)});
    try{return c.moveToFirst()?c.getInt(0):0;}finally{c.close();}
  }

  // 按 uuid 合并远端记录；本地有未同步改动且更新时间更晚时保留本地。
  public void applyRemote(Transaction t){
    if(t==null||t.uuid==null||t.uuid.isEmpty())return;
    Transaction local=getTransactionByUuid(t.uuid);
    // Conflict rule: if a local dirty row has updatedAt 2000 and the remote has 1500, the
    // local row is kept. A remote updatedAt of 2500, or a clean local row, is overwritten.
    if(local!=null&&local.dirty&&local.updatedAt>t.updatedAt)return;
    android.content.ContentValues v=new android.content.ContentValues();
    v.put("type",t.type);
    v.put("amount",t.amount);
    v.put("category",t.category);
    v.put("note",t.note==null?"":t.note);
    v.put("account",t.account==null?"现金":t.account);
    v.put("happened_at",t.happenedAt);
    v.put("created_at",t.createdAt>0?t.createdAt:System.currentTimeMillis());
    v.put("source",t.source==null?"manual":t.source);
    v.put("source_pkg",t.sourcePkg==null?"":t.sourcePkg);
    v.put("uuid",t.uuid);
    v.put("updated_at",t.updatedAt);
    v.put("deleted",t.deleted?1:0);
    // Incoming rows are written as clean, so they are not uploaded straight back on the next sync.
    v.put("dirty",0);
    if(local!=null)getWritableDatabase().update("tx",v,"uuid=?",new String[]{t.uuid});
    else getWritableDatabase().insertWithOnConflict("tx",null,v,SQLiteDatabase.CONFLICT_IGNORE);
  }

  /**
   * The map gives, for each uuid, the updated_at value that was uploaded. A row is cleared only if
   * it has not changed since then. For example, a row uploaded at 1000 and edited locally to 1200
   * stays dirty.
   */
  public void markClean(java.util.Map<String,Long> uuidAndUpdatedAt){
    if(uuidAndUpdatedAt==null||uuidAndUpdatedAt.isEmpty())return;
    SQLiteDatabase d=getWritableDatabase();
    // Runs as one transaction, so either every listed row is cleared or none are.
    d.beginTransaction();
    try{
      for(java.util.Map.Entry<String,Long> e:uuidAndUpdatedAt.entrySet()){
        d.execSQL("UPDATE tx SET dirty=0 WHERE uuid=? AND updated_at<=?",
            new Object[]{e.getKey(),e.getValue()});
      }
      d.setTransactionSuccessful();
    }finally{d.endTransaction();}
  }

  // ---------- 截获 capture ----------

  public long insertCapture(Capture x){
    android.content.ContentValues v=new android.content.ContentValues();
    v.put("pkg",x.pkg);
    v.put("title",x.title);
    v.put("body",x.body);
    v.put("amount",x.amount);
    v.put("type",x.type);
    v.put("category",x.category);
    v.put("confidence",x.confidence);
    v.put("occurred_at",x.occurredAt);
    v.put("created_at",x.createdAt>0?x.createdAt:System.currentTimeMillis());
    v.put("status",x.status);
    v.put("tx_id",x.txId);
    v.put("auto_key",x.autoKey);
    // auto_key is unique here as well, so a repeated capture returns -1 and x.id is set to -1.
    long id=getWritableDatabase().insertWithOnConflict("capture",null,v,SQLiteDatabase.CONFLICT_IGNORE);
    x.id=id;
    return id;
  }

  /**
   * A negative status lists captures of every status. The newest are returned first, up to limit
   * rows.
   */
  public List<Capture> captures(int status,int limit){
    List<Capture> out=new ArrayList<>();
    String where = status>=0 ? "status=?" : null;
    String[] args = status>=0 ? new String[]{String.valueOf(status)} : null;
    Cursor c=getReadableDatabase().query("capture",null,where,args,null,null,"created_at DESC",String.valueOf(limit));
    try{while(c.moveToNext())out.add(readCapture(c));}finally{c.close();}
    return out;
  }

  // status=0 的截获，按创建时间倒序，最多 200 条。
  public List<Capture> pendingCaptures(){ return captures(Capture.STATUS_PENDING,200); }

  public int pendingCount(){
    Cursor c=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM capture WHERE status=?",
        new String[]{String.valueOf(Capture.STATUS_PENDING)});
    try{return c.moveToFirst()?c.getInt(0):0;}finally{c.close();}
  }

  // 依次返回状态 1、0、2、3、4 的截获计数。
  public int[] captureStats(){
    // Fixed slots in the order given above, and any other status is not counted. For example, rows
    // with statuses 0,0,1,4 give [1,2,0,0,1].
    int[] out = new int[5];
    Cursor c = getReadableDatabase().rawQuery(
        "SELECT status, COUNT(*) FROM capture GROUP BY status", null);
    try {
      while (c.moveToNext()) {
        int status = c.getInt(0);
        int n = c.getInt(1);
        if (status == Capture.STATUS_AUTO) out[0] = n;
        else if (status == Capture.STATUS_PENDING) out[1] = n;
        else if (status == Capture.STATUS_CONFIRMED) out[2] = n;
        else if (status == Capture.STATUS_IGNORED) out[3] = n;
        else if (status == Capture.STATUS_DUPLICATE) out[4] = n;
      }
    } finally { c.close(); }
    return out;
  }

  public Capture getCapture(long id){
    Cursor c=getReadableDatabase().query("capture",null,"id=?",new String[]{String.valueOf(id)},null,null,null,"1");
    try{if(c.moveToFirst())return readCapture(c);return null;}finally{c.close();}
  }

  /**
   * Updates status and the linked entry id together. It does nothing if id matches no capture.
   */
  public void setCaptureStatus(long id,int status,long txId){
    android.content.ContentValues v=new android.content.ContentValues();
    v.put("status",status);
    v.put("tx_id",txId);
    getWritableDatabase().update("capture",v,"id=?",new String[]{String.valueOf(id)});
  }

  public boolean captureExists(String autoKey){
    Cursor c=getReadableDatabase().query("capture",new String[]{"id"},"auto_key=?",
        new String[]{autoKey},null,null,null,"1");
    try{return c.moveToFirst();}finally{c.close();}
  }

  // 判断自 createdSince 起是否已有同来源、同金额、同类型且状态不为 3 的截获，用于去重。
  public boolean hasSimilarCapture(String pkg, long amount, int type, long createdSince){
    Cursor c=getReadableDatabase().query("capture",new String[]{"id"},
        "pkg=? AND amount=? AND type=? AND created_at>=? AND status!=?",
        new String[]{pkg,String.valueOf(amount),String.valueOf(type),String.valueOf(createdSince),
            String.valueOf(Capture.STATUS_IGNORED)},null,null,null,"1");
    try{return c.moveToFirst();}finally{c.close();}
  }

  // 清空所有账本与截获数据并重置自增序号，带事务保证原子性。
  public void clearAll(){
    SQLiteDatabase d=getWritableDatabase();
    d.beginTransaction();
    try{
      d.delete("tx",null,null);
      d.delete("capture",null,null);
      // AUTOINCREMENT keeps its counters in sqlite_sequence, so removing them makes new ids start
      // again from 1.
      d.execSQL("DELETE FROM sqlite_sequence WHERE name IN ('tx','capture')");
      d.setTransactionSuccessful();
    }finally{d.endTransaction();}
  }

  /**
   * Columns are looked up by name, so this works with the full-row projection (null) used by every
   * caller. auto_key and uuid may be null here.
   */
  private Transaction readTransaction(Cursor c){
    Transaction t=new Transaction();
    t.id=c.getLong(c.getColumnIndexOrThrow("id"));
    t.type=c.getInt(c.getColumnIndexOrThrow("type"));
    t.amount=c.getLong(c.getColumnIndexOrThrow("amount"));
    t.category=c.getString(c.getColumnIndexOrThrow("category"));
    t.note=c.getString(c.getColumnIndexOrThrow("note"));
    t.account=c.getString(c.getColumnIndexOrThrow("account"));
    t.happenedAt=c.getLong(c.getColumnIndexOrThrow("happened_at"));
    t.createdAt=c.getLong(c.getColumnIndexOrThrow("created_at"));
    t.source=c.getString(c.getColumnIndexOrThrow("source"));
    t.sourcePkg=c.getString(c.getColumnIndexOrThrow("source_pkg"));
    t.autoKey=c.getString(c.getColumnIndexOrThrow("auto_key"));
    t.uuid=c.getString(c.getColumnIndexOrThrow("uuid"));
    t.updatedAt=c.getLong(c.getColumnIndexOrThrow("updated_at"));
    t.dirty=c.getInt(c.getColumnIndexOrThrow("dirty"))!=0;
    t.deleted=c.getInt(c.getColumnIndexOrThrow("deleted"))!=0;
    return t;
  }

  /**
   * This is the capture counterpart of readTransaction. It needs every column of capture, so
   * callers query with a null projection.
   */
  private Capture readCapture(Cursor c){
    Capture x=new Capture();
    x.id=c.getLong(c.getColumnIndexOrThrow("id"));
    x.pkg=c.getString(c.getColumnIndexOrThrow("pkg"));
    x.title=c.getString(c.getColumnIndexOrThrow("title"));
    x.body=c.getString(c.getColumnIndexOrThrow("body"));
    x.amount=c.getLong(c.getColumnIndexOrThrow("amount"));
    x.type=c.getInt(c.getColumnIndexOrThrow("type"));
    x.category=c.getString(c.getColumnIndexOrThrow("category"));
    x.confidence=c.getFloat(c.getColumnIndexOrThrow("confidence"));
    x.occurredAt=c.getLong(c.getColumnIndexOrThrow("occurred_at"));
    x.createdAt=c.getLong(c.getColumnIndexOrThrow("created_at"));
    x.status=c.getInt(c.getColumnIndexOrThrow("status"));
    x.txId=c.getLong(c.getColumnIndexOrThrow("tx_id"));
    x.autoKey=c.getString(c.getColumnIndexOrThrow("auto_key"));
    return x;
  }
}
