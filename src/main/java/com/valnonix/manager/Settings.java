/*
 * Builds a settings screen in code that stores the login method and default dashboard tab through
 * SettingsManager, and runs backup, restore and clear-data actions on the app database. An
 * encrypted backup takes a VACUUM snapshot, decrypts the protected columns with FusionCrypto, then
 * seals the whole database file under a password-derived AES-GCM key. Restore reverses this,
 * re-encrypting with FusionCrypto before swapping table contents inside one transaction and
 * rescheduling reminders. Database and file work runs on background threads through runWork.
 * Picker results return through onActivityResult, and the pending* and backup-flag fields carry
 * state between a dialog, the picker and that callback.
 */
package com.valnonix.manager;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricManager.Authenticators;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every view is built in code, so row order in onCreate is the screen order, and the selectable
 * cards are held in fields for later restyling.
 */
public class Settings extends AppCompatActivity {
    /**
     * Header written at the start of every encrypted backup and required on import; both markers
     * are nine ASCII bytes long.
     */
    private static final byte[] MAGIC2 = "FUSIONBK2".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] MAGIC = "FUSIONBK1".getBytes(StandardCharsets.US_ASCII);
    private static final int CYAN = 0xFF58DBFF;
    private static final int NAVY = 0xFF101B38;
    /**
     * Request codes that onActivityResult uses to tell the three document-picker results apart.
     */
    private static final int EXPORT = 701, IMPORT = 702, EXPORT_READABLE = 703;
    /**
     * Order matters: restore deletes from the end of this list backwards and copies from the
     * start, so passwords rows exist before the security questions that reference them.
     */
    private static final String[] TABLES = {"passwords", "appointments", "offline_vault", "account_security_questions"};
    /**
     * Each entry is a table name followed by the columns that FusionCrypto encodes in the live
     * database; transformProtected converts only these.
     */
    private static final String[][] PROTECTED = {
            {"passwords", "password", "pin", "notes", "account_number"},
            {"account_security_questions", "question", "answer"}
    };
    /**
     * pendingPassword holds the backup password while the save picker is open, and pendingUri
     * holds the chosen file while the restore password dialog is open; both are cleared once used.
     */
    private SettingsManager settings; private String pendingPassword; private Uri pendingUri; private LinearLayout pinLoginCard, fingerprintLoginCard, appointmentsTabCard, accountsTabCard, offlineVaultTabCard;
    /**
     * Track the two-step combined backup, so the final message can tell whether both files or only
     * the encrypted one were written.
     */
    private boolean combinedBackup=false; private boolean encryptedSaved=false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Keeps screenshots and the recent-apps preview from capturing this screen.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        settings = new SettingsManager(this);
        ScrollView root = new ScrollView(this); root.setFillViewport(true); root.setBackgroundColor(0xFF091329);
        LinearLayout p = new LinearLayout(this); p.setOrientation(LinearLayout.VERTICAL); p.setPadding(dp(18), dp(26), dp(18), dp(28)); root.addView(p); setContentView(root);
        heading(p, "Fusion Settings", 27);
        section(p, "Security & Login");
        pinLoginCard=action(p,"Login with PIN","Use your existing six-digit PIN",()->{ settings.setLoginMethod("pin"); refreshLoginSelection(); message("PIN selected"); });
        // Any canAuthenticate result but BIOMETRIC_SUCCESS blocks the switch, so the stored method
        // becomes fingerprint only on hardware that reports it can authenticate.
        action(p,"Login with Fingerprint","Fingerprint first, PIN remains available",()->{ if(BiometricManager.from(this).canAuthenticate(Authenticators.BIOMETRIC_STRONG)!=BiometricManager.BIOMETRIC_SUCCESS){ message("Fingerprint is not available or enrolled on this phone"); return; } settings.setLoginMethod("fingerprint"); refreshLoginSelection(); message("Fingerprint selected. PIN remains available."); });
        // action returns the row it adds, so the last child of p is the fingerprint card just
        // created.
        fingerprintLoginCard=(LinearLayout)p.getChildAt(p.getChildCount()-1);
        // Runs only after both login cards are assigned; styleLoginCard ignores a null card, so an
        // earlier call would leave one unstyled.
        refreshLoginSelection();
        section(p, "Default Dashboard Tab");
        appointmentsTabCard=action(p,"Appointments","Show appointments first when logging in",()->{ settings.setDefaultDashboardTab("appointments"); refreshDashboardTabSelection(); message("Appointments selected as default"); });
        accountsTabCard=action(p,"Accounts","Show saved accounts first when logging in",()->{ settings.setDefaultDashboardTab("accounts"); refreshDashboardTabSelection(); message("Accounts selected as default"); });
        offlineVaultTabCard=action(p,"Offline Vault","Show offline records first when logging in",()->{ settings.setDefaultDashboardTab("offline_vault"); refreshDashboardTabSelection(); message("Offline Vault selected as default"); });
        refreshDashboardTabSelection();
        section(p, "App Updates");
        action(p, "Check for Updates", "Check for a newer version of Fusion", () -> FusionUpdater.check(this));
        section(p, "Backup & Restore");
        action(p, "Back Up Fusion", "Create encrypted and readable recovery backups", () -> startBackup(true));
        action(p, "Encrypted Backup", "Save a portable password-protected .fusion backup", () -> startBackup(false));
        action(p, "Readable Backup", "Export unencrypted account and recovery information", () -> { combinedBackup=false; encryptedSaved=false; startReadableBackup(); });
        action(p, "Restore Fusion", "Replace saved records from an encrypted Fusion backup", this::startRestore);
        section(p, "Database Maintenance");
        action(p, "Clear Passwords", "Permanently delete all saved password entries", () -> confirmClear(false, true));
        action(p, "Clear Appointments", "Delete appointments and cancel their reminders", () -> confirmClear(true, false));
        action(p, "Clear Offline Vault", "Permanently delete all saved offline records", this::confirmClearOffline);
        action(p, "Clear Both", "Permanently delete passwords and appointments", () -> confirmClear(true, true));
        action(p, "Clear All Records", "Delete accounts, security questions, appointments, and offline records", this::confirmClearAll);
        p.addView(label("Database structure and login PIN are preserved.", 13, 0xFFB6C8E0));
    }

    /**
     * Receives a password only after passwordDialog has checked that it has at least 8 characters.
     */
    private interface PasswordCallback { void accept(String password); }
    /**
     * Unlike Runnable, may throw checked exceptions, which runWork catches and reports.
     */
    private interface Work { void run() throws Exception; }

    /**
     * The password is collected before the save picker opens; onActivityResult then reads it back
     * from pendingPassword under the EXPORT code.
     */
    private void startBackup(boolean combined){ combinedBackup=combined; encryptedSaved=false; passwordDialog("Create backup password", pass -> { pendingPassword=pass; Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("application/octet-stream"); i.putExtra(Intent.EXTRA_TITLE,"Fusion_Backup.fusion"); startActivityForResult(i, EXPORT); }); }
    /**
     * The warning always comes before the picker; in the combined flow it appears again after the
     * encrypted file is saved.
     */
    private void startReadableBackup(){ new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle("Unencrypted recovery file").setMessage("This text file will contain actual passwords, PINs, account numbers, security answers and Offline Vault information. Anyone who can open it can read them. Save it only in a private, secure location. Continue?").setNegativeButton("Cancel",null).setPositiveButton("Choose Location",(d,w)->chooseReadableFile()).show(); }
    private void chooseReadableFile(){ Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("text/plain"); i.putExtra(Intent.EXTRA_TITLE,"Fusion_Recovery.txt"); startActivityForResult(i,EXPORT_READABLE); }
    /**
     * Any file type can be picked, because the backup is saved as a generic binary type;
     * importBackup rejects files without the expected header.
     */
    private void startRestore(){ new AlertDialog.Builder(this).setTitle("Restore Fusion?").setMessage("Restoring replaces all saved passwords and appointments. Your login PIN stays unchanged. Back up your current data first.").setNegativeButton("Cancel",null).setPositiveButton("Choose Backup",(d,w)->{ Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*"); startActivityForResult(i, IMPORT); }).show(); }

    /**
     * A cancel or empty result clears pendingPassword and both backup flags. In the combined flow,
     * only a successful encrypted export chains into the readable warning, and the "Both backup
     * files saved" message needs encryptedSaved still set when the readable export finishes. The
     * restore URI waits in pendingUri until the password dialog returns.
     */
    @Override protected void onActivityResult(int req,int res,Intent data){ super.onActivityResult(req,res,data); if(res!=RESULT_OK||data==null||data.getData()==null){ pendingPassword=null; if(req==EXPORT_READABLE&&combinedBackup&&encryptedSaved) message("Encrypted backup saved; readable backup was canceled"); combinedBackup=false; encryptedSaved=false; return; } Uri uri=data.getData(); if(req==EXPORT){ String pass=pendingPassword; pendingPassword=null; if(pass!=null) runWork(()->exportBackup(uri,pass),"Encrypted backup saved",()->{ encryptedSaved=true; if(combinedBackup) startReadableBackup(); else combinedBackup=false; }); } else if(req==EXPORT_READABLE){ runWork(()->exportReadable(uri),"Readable recovery backup saved",()->{ if(combinedBackup&&encryptedSaved) message("Both backup files saved"); combinedBackup=false; encryptedSaved=false; }); } else if(req==IMPORT){ pendingUri=uri; passwordDialog("Enter backup password",pass->{ Uri u=pendingUri; pendingUri=null; if(u!=null) runWork(()->importBackup(u,pass),"Fusion restored. Reopen the app to refresh all screens."); }); } }

    private void runWork(Work w,String done){ runWork(w,done,null); }
    /**
     * The work runs on a fresh thread. Both the success toast and the after callback run on the UI
     * thread and only if no exception escaped, so after never runs on failure. A failure toast
     * uses the exception message, or a password-or-file hint when that message is null.
     */
    private void runWork(Work w,String done,Runnable after){ new Thread(()->{ try{ w.run(); runOnUiThread(()->{message(done); if(after!=null) after.run();}); } catch(Exception e){ Log.e("FusionSettings","Database operation failed",e); runOnUiThread(()->message("Operation failed: "+(e.getMessage()==null?"Check backup password or file":e.getMessage()))); } }).start(); }
    /**
     * Rewrites every protected column in place. Null and empty values are skipped, and a row with
     * nothing to convert is not updated. Each update is matched by id and must touch exactly one
     * row or the whole operation throws. Example: a passwords row with id 5, a non-empty password,
     * a null pin and empty notes gets only its password converted.
     */
    private void transformProtected(SQLiteDatabase db,boolean decrypt) throws Exception { for(String[] defn:PROTECTED){ String table=defn[0]; try(Cursor c=db.query(table,null,null,null,null,null,null)){ while(c.moveToNext()){ long id=c.getLong(c.getColumnIndexOrThrow("id")); ContentValues v=new ContentValues(); for(int i=1;i<defn.length;i++){ String col=defn[i]; int ix=c.getColumnIndexOrThrow(col); if(c.isNull(ix)) continue; String value=c.getString(ix); if(value.isEmpty()) continue; v.put(col,decrypt?FusionCrypto.decrypt(value):FusionCrypto.encrypt(value)); } if(v.size()>0&&db.update(table,v,"id=?",new String[]{String.valueOf(id)})!=1) throw new IllegalStateException("Cannot convert "+table+" row "+id); } } } }
    /**
     * VACUUM INTO writes a consistent copy of the live database to a new cache file, named with
     * nanoTime so calls do not collide; single quotes in the path are doubled to keep the SQL
     * string literal valid.
     */
    private File snapshot() throws Exception { File plain=new File(getCacheDir(),"fusion_snapshot_"+System.nanoTime()+".db"); try(FusionDatabase fd=new FusionDatabase(this)){ fd.getWritableDatabase().execSQL("VACUUM INTO '"+plain.getAbsolutePath().replace("'","''")+"'"); } return plain; }

    private void exportBackup(Uri uri,String password) throws Exception {
        File plain=snapshot();
        // Decrypting the protected columns in the copy keeps the backup independent of this
        // device's FusionCrypto state, because import re-encrypts with FusionCrypto.encrypt. The
        // file is written as 9-byte magic, 16-byte random salt, 12-byte random IV, then ciphertext
        // with its tag. The snapshot larger than 100 MiB (104,857,600 bytes) is refused, and the
        // temp file is removed even on failure.
        try{ try(SQLiteDatabase decrypted=SQLiteDatabase.openDatabase(plain.getAbsolutePath(),null,SQLiteDatabase.OPEN_READWRITE)){ transformProtected(decrypted,true); } byte[] input=readAll(new FileInputStream(plain),100*1024*1024); byte[] salt=new byte[16], iv=new byte[12]; SecureRandom r=new SecureRandom(); r.nextBytes(salt); r.nextBytes(iv); byte[] cipher=crypt(Cipher.ENCRYPT_MODE,input,password,salt,iv); Arrays.fill(input,(byte)0); try(OutputStream out=getContentResolver().openOutputStream(uri,"w")){ if(out==null) throw new IllegalStateException("Unable to write backup"); out.write(MAGIC2); out.write(salt); out.write(iv); out.write(cipher); out.flush(); } } finally { deleteTemp(plain); }
    }
    /**
     * Also removes the -wal, -shm and -journal side files SQLite can create next to a database
     * file.
     */
    private void deleteTemp(File plain){ if(plain!=null) plain.delete(); new File(plain.getAbsolutePath()+"-wal").delete(); new File(plain.getAbsolutePath()+"-shm").delete(); new File(plain.getAbsolutePath()+"-journal").delete(); }

    /**
     * Works on a decrypted snapshot so the live database is never changed. Tables print in TABLES
     * order and rows by ascending id, numbered from 1. A null prints "(empty)", a blob "(binary
     * data)", and a positive integer appointment_time or end_date prints as a Date followed by the
     * raw millisecond value in brackets. A table with no rows prints "No records". The text is
     * written as UTF-8.
     */
    private void exportReadable(Uri uri) throws Exception { File plain=snapshot(); try(SQLiteDatabase db=SQLiteDatabase.openDatabase(plain.getAbsolutePath(),null,SQLiteDatabase.OPEN_READWRITE)){ transformProtected(db,true); StringBuilder b=new StringBuilder(); b.append("FUSION RECOVERY BACKUP\nCreated: ").append(new Date()).append("\nWARNING: UNENCRYPTED - KEEP PRIVATE\n\n"); for(String table:TABLES){ b.append("\n================================\n").append(table.toUpperCase(Locale.ROOT)).append("\n================================\n"); try(Cursor c=db.query(table,null,null,null,null,null,"id ASC")){ int count=0; while(c.moveToNext()){ b.append("\nRecord ").append(++count).append("\n"); for(int i=0;i<c.getColumnCount();i++){ b.append(c.getColumnName(i)).append(": "); if(c.isNull(i)) b.append("(empty)"); else if(c.getType(i)==Cursor.FIELD_TYPE_BLOB) b.append("(binary data)"); else if(c.getType(i)==Cursor.FIELD_TYPE_INTEGER&&(c.getColumnName(i).equals("appointment_time")||c.getColumnName(i).equals("end_date"))&&c.getLong(i)>0) b.append(new Date(c.getLong(i))).append(" [").append(c.getLong(i)).append("]"); else b.append(c.getString(i)); b.append('\n'); } } if(count==0) b.append("No records\n"); } } try(OutputStream out=getContentResolver().openOutputStream(uri,"w")){ if(out==null) throw new IllegalStateException("Cannot write recovery file"); out.write(b.toString().getBytes(StandardCharsets.UTF_8)); out.flush(); } } finally { deleteTemp(plain); } }

    private void importBackup(Uri uri,String password) throws Exception {
        byte[] data;
        // The 100 MiB cap is checked while reading, so an oversized file fails before it is fully
        // in memory.
        try(InputStream in=getContentResolver().openInputStream(uri)){ if(in==null) throw new IllegalStateException("Cannot open backup"); data=readAll(in,100*1024*1024); }
        // The 44 extra bytes are the 16-byte salt, 12-byte IV and the 16-byte GCM tag present even
        // for empty plaintext, so anything under 53 bytes cannot be a valid backup.
        if(data.length<MAGIC2.length+44) throw new IllegalArgumentException("Invalid backup");
        // Every header byte must match MAGIC2, so FUSIONBK1 files and unrelated files stop here
        // before any decryption.
        for(int i=0;i<MAGIC2.length;i++) if(data[i]!=MAGIC2[i]) throw new IllegalArgumentException("This is an older FUSIONBK1 backup. Its encrypted account fields may require the original device key. Restore is blocked to prevent replacing working records with unreadable passwords.");
        // Backup layout: magic, 16-byte salt, 12-byte IV, AES-GCM ciphertext
        int offset=MAGIC2.length; byte[] salt=Arrays.copyOfRange(data,offset,offset+16); offset+=16; byte[] iv=Arrays.copyOfRange(data,offset,offset+12); offset+=12; byte[] cipher=Arrays.copyOfRange(data,offset,data.length);
        // A wrong password or altered bytes fail the GCM tag check inside crypt and throw here,
        // before any database is touched.
        byte[] plain=crypt(Cipher.DECRYPT_MODE,cipher,password,salt,iv); File dbFile=new File(getCacheDir(),"fusion_restore_"+System.nanoTime()+".db");
        // The decrypted bytes become a temporary database that is checked for matching column
        // layout and valid question links, then re-encrypted, all before the live data is touched.
        // Deletion, copying and the row-by-row comparison share one transaction, so any throw
        // rolls back to the previous data. Reminders change only after commit. Old ids are
        // cancelled before new ones are scheduled, so an id present in both ends up scheduled, and
        // only rows with a non-zero reminder_enabled get a reminder.
        try{ try(FileOutputStream out=new FileOutputStream(dbFile)){ out.write(plain); } Arrays.fill(plain,(byte)0); try(SQLiteDatabase backupDb=SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(),null,SQLiteDatabase.OPEN_READWRITE); FusionDatabase app=new FusionDatabase(this)){ SQLiteDatabase target=app.getWritableDatabase(); for(String table:TABLES) validateColumns(backupDb,target,table); verifyQuestionLinks(backupDb); transformProtected(backupDb,false); List<Integer> old=appointmentIds(target), replacement=appointmentIds(backupDb); target.beginTransaction(); try{ for(int i=TABLES.length-1;i>=0;i--) target.delete(TABLES[i],null,null); for(String table:TABLES) copyTable(backupDb,target,table); for(String table:TABLES) verifyRestoredTable(backupDb,target,table); verifyQuestionLinks(target); target.setTransactionSuccessful(); } finally { target.endTransaction(); } for(Integer id:old) NotificationScheduler.cancelReminder(this,id); for(Integer id:replacement) try(Cursor c=target.rawQuery("SELECT title,appointment_time,reminder_minutes,reminder_enabled FROM appointments WHERE id=?",new String[]{String.valueOf(id)})){ if(c.moveToFirst()&&c.getInt(3)!=0) NotificationScheduler.scheduleReminder(this,id,c.getString(0),c.getLong(1),c.getInt(2)); } } } finally { deleteTemp(dbFile); }
    }
    /**
     * Counts questions whose account_id matches no passwords row; a null account_id also counts,
     * because the join then finds no row.
     */
    private void verifyQuestionLinks(SQLiteDatabase db){ try(Cursor c=db.rawQuery("SELECT COUNT(*) FROM account_security_questions q LEFT JOIN passwords p ON p.id=q.account_id WHERE p.id IS NULL",null)){ if(!c.moveToFirst()||c.getLong(0)!=0) throw new IllegalStateException("Backup has security questions without matching accounts"); } }
    /**
     * Compares backup and target rows in id order, cell by cell, first by storage type and then by
     * value. It relies on validateColumns having confirmed the same column order. Floats use
     * Double.compare, so 0.0 and -0.0 count as different.
     */
    private void verifyRestoredTable(SQLiteDatabase backup,SQLiteDatabase target,String table){ try(Cursor b=backup.query(table,null,null,null,null,null,"id ASC"); Cursor t=target.query(table,null,null,null,null,null,"id ASC")){ if(b.getCount()!=t.getCount()) throw new IllegalStateException("Restore row count mismatch for "+table); while(b.moveToNext()){ if(!t.moveToNext()) throw new IllegalStateException("Missing restored row in "+table); for(int i=0;i<b.getColumnCount();i++){ if(b.getType(i)!=t.getType(i)) throw new IllegalStateException("Restore data type mismatch in "+table); switch(b.getType(i)){ case Cursor.FIELD_TYPE_NULL: break; case Cursor.FIELD_TYPE_INTEGER: if(b.getLong(i)!=t.getLong(i)) throw new IllegalStateException("Restore data mismatch in "+table); break; case Cursor.FIELD_TYPE_FLOAT: if(Double.compare(b.getDouble(i),t.getDouble(i))!=0) throw new IllegalStateException("Restore data mismatch in "+table); break; case Cursor.FIELD_TYPE_BLOB: if(!Arrays.equals(b.getBlob(i),t.getBlob(i))) throw new IllegalStateException("Restore data mismatch in "+table); break; default: if(!b.getString(i).equals(t.getString(i))) throw new IllegalStateException("Restore data mismatch in "+table); } } } } }
    /**
     * LIMIT 0 returns only the column list; the names must match in the same order, so an added,
     * renamed or reordered column rejects the backup.
     */
    private void validateColumns(SQLiteDatabase b,SQLiteDatabase t,String table){ try(Cursor bc=b.rawQuery("SELECT * FROM "+table+" LIMIT 0",null); Cursor tc=t.rawQuery("SELECT * FROM "+table+" LIMIT 0",null)){ if(!Arrays.equals(bc.getColumnNames(),tc.getColumnNames())) throw new IllegalArgumentException("Incompatible database schema"); } }
    /**
     * Copies every column, including id, keeping each cell's storage type, so question account_id
     * values still point at the same passwords rows. insertOrThrow turns a constraint failure into
     * an exception that aborts the restore transaction.
     */
    private void copyTable(SQLiteDatabase fromDb,SQLiteDatabase to,String table){ try(Cursor c=fromDb.query(table,null,null,null,null,null,null)){ String[] names=c.getColumnNames(); while(c.moveToNext()){ ContentValues v=new ContentValues(); for(int i=0;i<names.length;i++){ switch(c.getType(i)){ case Cursor.FIELD_TYPE_NULL: v.putNull(names[i]); break; case Cursor.FIELD_TYPE_INTEGER: v.put(names[i],c.getLong(i)); break; case Cursor.FIELD_TYPE_FLOAT: v.put(names[i],c.getDouble(i)); break; case Cursor.FIELD_TYPE_BLOB: v.put(names[i],c.getBlob(i)); break; default: v.put(names[i],c.getString(i)); } } to.insertOrThrow(table,null,v); } } }
    /**
     * Collected before deletions, because reminders are keyed by appointment id and the rows are
     * gone afterwards.
     */
    private List<Integer> appointmentIds(SQLiteDatabase db){ List<Integer> out=new ArrayList<>(); try(Cursor c=db.rawQuery("SELECT id FROM appointments",null)){ while(c.moveToNext()) out.add(c.getInt(0)); } return out; }

    /**
     * The flags pick the scope: (false, true) clears passwords, (true, false) clears appointments,
     * and (true, true) clears both. Security questions are always deleted before their passwords
     * rows, and the offline vault is never touched. Appointment ids are read first so their
     * reminders can be cancelled once the transaction commits.
     */
    private void confirmClear(boolean appointments,boolean passwords){ String what=appointments?(passwords?"ALL passwords and appointments":"ALL appointments"):"ALL passwords"; new AlertDialog.Builder(this).setTitle("Permanently clear data?").setMessage("Delete "+what+"? This cannot be undone without a backup.").setNegativeButton("Cancel",null).setPositiveButton("Delete",(d,w)->runWork(()->{ try(FusionDatabase fd=new FusionDatabase(this)){ SQLiteDatabase db=fd.getWritableDatabase(); List<Integer> old=appointments?appointmentIds(db):new ArrayList<>(); db.beginTransaction(); try{ if(appointments) db.delete("appointments",null,null); if(passwords){ db.delete("account_security_questions",null,null); db.delete("passwords",null,null); } db.setTransactionSuccessful(); } finally { db.endTransaction(); } for(Integer id:old) NotificationScheduler.cancelReminder(this,id); } },"Selected data cleared")).show(); }
    /**
     * One table is deleted in a single statement, so no transaction or reminder cleanup is needed.
     */
    private void confirmClearOffline(){ new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle("Clear Offline Vault?").setMessage("Permanently delete ALL Offline Vault records? Accounts and appointments will not be affected. This cannot be undone without a backup.").setNegativeButton("Cancel",null).setPositiveButton("Delete",(d,w)->runWork(()->{ try(FusionDatabase fd=new FusionDatabase(this)){ fd.getWritableDatabase().delete("offline_vault",null,null); } },"Offline Vault cleared")).show(); }
    /**
     * All four tables are cleared in one transaction, questions before passwords, and reminders
     * for every appointment present beforehand are cancelled after the commit.
     */
    private void confirmClearAll(){ new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle("Clear ALL saved records?").setMessage("Permanently delete ALL accounts, security questions, appointments, and Offline Vault records? Your login PIN and settings will remain. This cannot be undone without a backup.").setNegativeButton("Cancel",null).setPositiveButton("Delete All",(d,w)->runWork(()->{ try(FusionDatabase fd=new FusionDatabase(this)){ SQLiteDatabase db=fd.getWritableDatabase(); List<Integer> old=appointmentIds(db); db.beginTransaction(); try{ db.delete("account_security_questions",null,null); db.delete("passwords",null,null); db.delete("appointments",null,null); db.delete("offline_vault",null,null); db.setTransactionSuccessful(); } finally { db.endTransaction(); } for(Integer id:old) NotificationScheduler.cancelReminder(this,id); } },"All saved records cleared")).show(); }

    /**
     * Derives a 256-bit AES key with PBKDF2-HMAC-SHA256 over 210,000 iterations, so the same
     * password and salt always give the same key for encrypt and decrypt. AES-GCM with a 128-bit
     * tag then seals or opens the data. The password chars and the key bytes are wiped once they
     * are used.
     */
    private static byte[] crypt(int mode,byte[] input,String password,byte[] salt,byte[] iv)throws Exception{ char[] chars=password.toCharArray(); PBEKeySpec spec=new PBEKeySpec(chars,salt,210_000,256); byte[] key; try{ key=SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(); } finally { spec.clearPassword(); Arrays.fill(chars,'\0'); } try{ Cipher c=Cipher.getInstance("AES/GCM/NoPadding"); c.init(mode,new SecretKeySpec(key,"AES"),new GCMParameterSpec(128,iv)); return c.doFinal(input); } finally { Arrays.fill(key,(byte)0); } }
    /**
     * Reads in 8 KiB chunks and throws as soon as the running total passes limit, so a stream of
     * exactly limit bytes is accepted. The stream is always closed here, including the
     * FileInputStream that exportBackup passes in.
     */
    private static byte[] readAll(InputStream in,int limit)throws Exception{ try(ByteArrayOutputStream o=new ByteArrayOutputStream()){ byte[] b=new byte[8192]; int n,total=0; while((n=in.read(b))!=-1){ total+=n; if(total>limit) throw new IllegalArgumentException("Backup exceeds size limit"); o.write(b,0,n); } return o.toByteArray(); } finally { in.close(); } }
    /**
     * The positive button's listener is replaced after the dialog is shown, so a password under 8
     * characters shows an error and keeps the dialog open instead of dismissing it. Length counts
     * chars, so "abc12345" passes.
     */
    private void passwordDialog(String title,PasswordCallback callback){ EditText e=new EditText(this); e.setSingleLine(true); e.setTextColor(Color.WHITE); e.setHintTextColor(0xFF9BAEC6); e.setHint("At least 8 characters"); e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); LinearLayout w=new LinearLayout(this); w.setPadding(dp(22),dp(8),dp(22),0); w.addView(e,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); AlertDialog d=new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(title).setView(w).setNegativeButton("Cancel",null).setPositiveButton("Continue",null).create(); d.setOnShowListener(x->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{ String s=e.getText().toString(); if(s.length()<8){ e.setError("Use at least 8 characters"); return; } d.dismiss(); callback.accept(s); })); d.show(); }
    /**
     * Text sizes are plain numbers passed to setTextSize, so they are in sp; section headers get
     * extra top spacing to separate groups.
     */
    private void section(LinearLayout p,String t){ TextView x=label(t,19,CYAN); LinearLayout.LayoutParams l=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); l.topMargin=dp(24); l.bottomMargin=dp(8); p.addView(x,l);} private void heading(LinearLayout p,String t,int s){ p.addView(label(t,s,Color.WHITE)); } private TextView label(String t,int s,int c){ TextView x=new TextView(this); x.setText(t); x.setTextSize(s); x.setTextColor(c); return x; }
    /**
     * The title TextView is always child 0 of the row, which both style methods rely on when
     * restyling a card.
     */
    private LinearLayout action(LinearLayout p,String title,String sub,Runnable r){ LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL); row.setPadding(dp(16),dp(13),dp(16),dp(13)); GradientDrawable d=new GradientDrawable(); d.setColor(NAVY); d.setCornerRadius(dp(13)); d.setStroke(dp(1),0xFF35547B); row.setBackground(d); row.addView(label(title,17,Color.WHITE)); TextView t=label(sub,13,0xFFB6C8E0); LinearLayout.LayoutParams tl=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); tl.topMargin=dp(4); row.addView(t,tl); LinearLayout.LayoutParams l=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); l.bottomMargin=dp(8); p.addView(row,l); row.setOnClickListener(v->r.run()); return row; }

    /**
     * Any stored login method other than "fingerprint", including null, highlights the PIN card.
     */
    private void refreshLoginSelection(){ boolean fingerprint="fingerprint".equals(settings.getLoginMethod()); styleLoginCard(pinLoginCard,!fingerprint); styleLoginCard(fingerprintLoginCard,fingerprint); }
    /**
     * The title is rebuilt from which card this is, so repeated calls never stack the selected
     * marker.
     */
    private void styleLoginCard(LinearLayout card,boolean selected){ if(card==null) return; GradientDrawable d=new GradientDrawable(); d.setColor(selected?0xFF174C69:NAVY); d.setCornerRadius(dp(13)); d.setStroke(dp(selected?2:1),selected?CYAN:0xFF35547B); card.setBackground(d); TextView title=(TextView)card.getChildAt(0); title.setTextColor(selected?CYAN:Color.WHITE); title.setText((card==pinLoginCard?"Login with PIN":"Login with Fingerprint")+(selected?"  ✓ Selected":"")); }
    /**
     * A stored tab value that matches none of the three leaves every card unselected.
     */
    private void refreshDashboardTabSelection(){ String selected=settings.getDefaultDashboardTab(); styleDashboardTabCard(appointmentsTabCard,"appointments".equals(selected)); styleDashboardTabCard(accountsTabCard,"accounts".equals(selected)); styleDashboardTabCard(offlineVaultTabCard,"offline_vault".equals(selected)); }
    /**
     * A card that is neither the appointments nor the accounts card is titled "Offline Vault".
     */
    private void styleDashboardTabCard(LinearLayout card,boolean selected){ if(card==null) return; GradientDrawable d=new GradientDrawable(); d.setColor(selected?0xFF174C69:NAVY); d.setCornerRadius(dp(13)); d.setStroke(dp(selected?2:1),selected?CYAN:0xFF35547B); card.setBackground(d); TextView title=(TextView)card.getChildAt(0); title.setTextColor(selected?CYAN:Color.WHITE); String base=card==appointmentsTabCard?"Appointments":card==accountsTabCard?"Accounts":"Offline Vault"; title.setText(base+(selected?"  (Selected)":"")); }
    /**
     * Converts dp to pixels rounded to nearest: with density 2.75, dp(13) gives 35.75 + 0.5 =
     * 36.25, truncated to 36.
     */
    private int dp(int v){ return (int)(getResources().getDisplayMetrics().density*v+.5f); } private void message(String m){ Toast.makeText(this,m,Toast.LENGTH_LONG).show(); }

}
