/*
 * Runs a screen for storing account credentials in the "passwords" table, along with their ordered
 * security questions in "account_security_questions". Title, username and email are stored as
 * typed, while password, PIN, notes, account number and question text go through FusionCrypto
 * before storage and are decrypted only when a dialog needs them. The list view, the editor dialog
 * and the details dialog all read through the shared FusionDatabase helper, and every save or
 * delete calls refresh to rebuild the list. The launchedForAdd and launchedForView flags decide
 * whether closing a dialog also finishes the activity.
 */
package com.valnonix.manager;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class PasswordManager extends AppCompatActivity {
    /**
     * Holds one row as read from the table; password, pin, notes and accountNumber keep their
     * stored form and are decrypted only by showEditor, showDetails or the list's account-number
     * fallback.
     */
    private static class Entry { long id; String title, username, email, password, pin, notes, accountNumber; }
    private static final String TABLE = "passwords";
    /**
     * ARGB colour constants with full alpha, shared by the labels, buttons and hints built in
     * code.
     */
    private static final int CYAN = 0xFF58DBFF, WHITE = 0xFFFFFFFF, MUTED = 0xFFB7C7E6;
    /**
     * The helper is opened once per activity and closed in onDestroy; entries, count and search
     * exist only after buildScreen, which is why refresh and onResume check entries for null.
     */
    private FusionDatabase helper; private LinearLayout entries; private TextView count; private EditText search; private boolean launchedForAdd, launchedForView;

    // When opened only to add or show a single account, the list screen stays hidden behind the dialog.
    @Override public void onCreate(Bundle b) { super.onCreate(b); getWindow().setStatusBarColor(0xFF050B21); getWindow().setNavigationBarColor(0xFF050B21); getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE); launchedForAdd = "add".equals(getIntent().getStringExtra("action")); int viewId = getIntent().getIntExtra("VIEW_ACCOUNT_ID", -1); launchedForView = viewId >= 0; helper = new FusionDatabase(this); buildScreen(); if (launchedForAdd || launchedForView) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0).setVisibility(View.INVISIBLE); if (launchedForAdd) showEditor(null); else if (launchedForView) showAccountById(viewId); else refresh(); }
    /**
     * Closes the database helper that onCreate opened, so every query must finish before the
     * activity is destroyed.
     */
    @Override protected void onDestroy() { if (helper != null) helper.close(); super.onDestroy(); }
    /**
     * Rebuilds the list on every return to the foreground, so rows changed while the activity was
     * stopped show up again.
     */
    @Override protected void onResume() { super.onResume(); if (entries != null) refresh(); }

    /**
     * Converts dp to pixels and rounds to the nearest pixel, e.g. dp(15) at density 2.75 gives
     * 41.25 + 0.5 = 41.75, truncated to 41.
     */
    private int dp(int x) { return (int) (x * getResources().getDisplayMetrics().density + .5f); }
    private LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * Rounded card background with a 15dp corner radius and a 1dp outline, used for rows, inputs
     * and buttons.
     */
    private GradientDrawable bg(int fill, int stroke) { GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(15)); d.setStroke(dp(1), stroke); return d; }
    private TextView label(String t,int s,int c,boolean b){TextView v=new TextView(this);v.setText(t);v.setTextSize(s);v.setTextColor(c);if(b)v.setTypeface(null,Typeface.BOLD);return v;}
    private Button button(String t){Button b=new Button(this);b.setText(t);b.setAllCaps(false);b.setTextColor(WHITE);b.setTextSize(13);b.setBackground(bg(0xFF18345D,0xFF3B6A9C));return b;}

    /**
     * Builds the whole list screen in code; the ScrollView gets height 0 with weight 1 so it fills
     * whatever space is left below the search box. The search watcher calls refresh on every
     * character change, so each keystroke re-queries the table.
     */
    private void buildScreen(){LinearLayout root=column();root.setBackgroundColor(0xFF050B21);root.setPadding(dp(16),dp(14),dp(16),dp(8));LinearLayout top=new LinearLayout(this);top.setGravity(Gravity.CENTER_VERTICAL);TextView back=label("‹  Dashboard",16,CYAN,true);back.setPadding(dp(4),dp(12),dp(8),dp(12));back.setOnClickListener(v->finish());top.addView(back,new LinearLayout.LayoutParams(0,dp(50),1));Button add=button("+ Add Account");top.addView(add,new LinearLayout.LayoutParams(dp(140),dp(48)));add.setOnClickListener(v->showEditor(null));root.addView(top);TextView title=label("Password Manager",27,WHITE,true);title.setPadding(0,dp(14),0,dp(6));root.addView(title);count=label("",13,MUTED,false);root.addView(count);search=new EditText(this);search.setSingleLine(true);search.setHint("Search title, username, email");search.setHintTextColor(MUTED);search.setTextColor(WHITE);search.setTextSize(15);search.setInputType(InputType.TYPE_CLASS_TEXT);search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);search.setPadding(dp(14),0,dp(14),0);search.setBackground(bg(0xFF111C3A,0xFF304E79));LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(MATCH_PARENT,dp(52));sp.topMargin=dp(18);root.addView(search,sp);search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){refresh();}public void afterTextChanged(Editable s){}});ScrollView scroll=new ScrollView(this);entries=column();entries.setPadding(0,dp(14),0,dp(24));scroll.addView(entries);root.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));setContentView(root);}

    /**
     * Loads every row sorted case-insensitively by title, then filters in memory: a row is kept
     * when the trimmed, lowercased query is empty or is a substring of title, username or email.
     * Only these plain columns can be searched, since the others would need decrypting. The getX
     * indexes follow the order of the projection array, so that array and the index reads must
     * change together.
     */
    private List<Entry> readEntries(){List<Entry>out=new ArrayList<>();String query=search==null?"":search.getText().toString().trim().toLowerCase(Locale.ROOT);try(Cursor c=helper.getReadableDatabase().query(TABLE,new String[]{"id","title","username","email","password","pin","notes","account_number"},null,null,null,null,"title COLLATE NOCASE ASC")){while(c.moveToNext()){Entry e=new Entry();e.id=c.getLong(0);e.title=c.getString(1);e.username=c.getString(2);e.email=c.getString(3);e.password=c.getString(4);e.pin=c.getString(5);e.notes=c.getString(6);e.accountNumber=c.getString(7);if(query.isEmpty()||contains(e.title,query)||contains(e.username,query)||contains(e.email,query))out.add(e);}}return out;}
    /**
     * Null fields never match, so a row with no email is matched only by its title or username.
     */
    private boolean contains(String s,String q){return s!=null&&s.toLowerCase(Locale.ROOT).contains(q);}
    /**
     * Clears the old views before reading, so if the read fails the list stays empty and only the
     * error dialog shows. The count text is singular only for exactly one row, e.g. 1 gives "1
     * saved account" and 0 gives "0 saved accounts" plus the empty-state message.
     */
    private void refresh(){if(entries==null)return;entries.removeAllViews();List<Entry> rows;try{rows=readEntries();}catch(Exception e){error("Could not read the passwords table: "+e.getMessage());return;}count.setText(rows.size()+(rows.size()==1?" saved account":" saved accounts"));if(rows.isEmpty()){TextView empty=label("No accounts found.\nTap Add Account to save one.",16,MUTED,false);empty.setGravity(Gravity.CENTER);empty.setPadding(dp(8),dp(60),dp(8),dp(60));entries.addView(empty);return;}
        // Each row is a card with bottom spacing; the lambdas below capture that row's Entry, so
        // View, Edit and Delete always act on the record they were drawn with.
        for(Entry r:rows){LinearLayout row=column();row.setPadding(dp(16),dp(14),dp(16),dp(14));row.setBackground(bg(0xFF111D3B,0xFF31598C));LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);rp.bottomMargin=dp(12);entries.addView(row,rp);row.addView(label(r.title,19,WHITE,true));
        String detail;
        if(!missingListValue(r.username)){detail=r.username.trim();}
        else if(!missingListValue(r.email)){detail=r.email.trim();}
        else if(!blank(r.accountNumber)){try{detail=decryptNullable(r.accountNumber).trim();detail=detail.isEmpty()?"Account number not saved":detail;}catch(Exception e){Log.e("FusionAccounts","Account number decrypt failed for record "+r.id,e);detail="Account number could not be decrypted";}}
        else{detail="Account number not saved";}
        // The null check is a last guard so label never receives null text.
        TextView s=label(detail==null?"":detail,14,MUTED,false);s.setPadding(0,dp(5),0,dp(9));row.addView(s);
        // Adds three equal-width buttons, each with weight 1 and 2dp side margins.
        LinearLayout actions=new LinearLayout(this);Button view=button("View"),edit=button("Edit"),del=button("Delete");for(Button b:new Button[]{view,edit,del}){LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(0,dp(44),1);ap.setMargins(dp(2),0,dp(2),0);actions.addView(b,ap);}row.addView(actions);view.setOnClickListener(v->showDetails(r));edit.setOnClickListener(v->showEditor(r));del.setOnClickListener(v->confirmDelete(r));}}
    /**
     * Null, empty and whitespace-only strings all count as blank.
     */
    private static boolean blank(String value){return value==null||value.trim().isEmpty();}
    /**
     * Treats "na" and "n/a" in any letter case as missing too, but only for choosing the list
     * subtitle; the stored value is left as it is.
     */
    private static boolean missingListValue(String value){if(blank(value))return true;String v=value.trim();return v.equalsIgnoreCase("na")||v.equalsIgnoreCase("n/a");}

    /**
     * Adds a caption and an input to root and returns the input so the caller can read it on save.
     * Multi-line inputs get 110dp height and at least three lines, others get 52dp, and a null
     * value shows as empty text.
     */
    private EditText field(LinearLayout root,String name,String value,int input,boolean multi){TextView l=label(name,14,CYAN,true);l.setPadding(0,dp(10),0,dp(4));root.addView(l);EditText e=new EditText(this);e.setTextColor(WHITE);e.setHintTextColor(MUTED);e.setHint(name);e.setTextSize(16);e.setInputType(input);e.setSingleLine(!multi);if(multi)e.setMinLines(3);e.setText(value==null?"":value);e.setBackground(bg(0xFF101B38,0xFF35547B));e.setPadding(dp(12),dp(10),dp(12),dp(10));root.addView(e,new LinearLayout.LayoutParams(MATCH_PARENT,dp(multi?110:52)));return e;}
    /**
     * Null or empty input returns "" without calling FusionCrypto.decrypt, so new records with
     * unset fields still open.
     */
    private String decryptNullable(String v)throws Exception{return v==null||v.isEmpty()?"":FusionCrypto.decrypt(v);}

    /**
     * Decrypts every secret field before building any view, so a failure aborts with a message and
     * no dialog opens. Changing input type resets the cursor, so the show toggle saves each
     * selection start first and restores it clamped to 0..length. Generate also ticks the checkbox
     * so the new password is shown.
     */
    private void showEditor(Entry existing){String pass="",pin="",notes="";String account="";try{pass=existing==null?"":decryptNullable(existing.password);pin=existing==null?"":decryptNullable(existing.pin);notes=existing==null?"":decryptNullable(existing.notes);account=existing==null?"":decryptNullable(existing.accountNumber);}catch(Exception e){error("Unable to decrypt account. No changes made.");return;}ScrollView wrap=new ScrollView(this);LinearLayout root=column();root.setPadding(dp(18),dp(8),dp(18),dp(18));wrap.addView(root);EditText title=field(root,"Title *",existing==null?"":existing.title,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,false);EditText accountNumberInput=field(root,"Account Number",account,InputType.TYPE_CLASS_TEXT,false);EditText username=field(root,"Username",existing==null?"":existing.username,InputType.TYPE_CLASS_TEXT,false);EditText email=field(root,"Email",existing==null?"":existing.email,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,false);TextView orHint=label("Enter a username, email, or account number.",12,MUTED,false);orHint.setPadding(0,dp(5),0,0);root.addView(orHint);EditText password=field(root,"Password",pass,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD,false);EditText pinInput=field(root,"PIN",pin,InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD,false);CheckBox show=new CheckBox(this);show.setText("Show password and PIN");show.setTextColor(WHITE);root.addView(show);show.setOnCheckedChangeListener((b,on)->{int passwordSelection=password.getSelectionStart();int pinSelection=pinInput.getSelectionStart();password.setInputType(InputType.TYPE_CLASS_TEXT|(on?InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:InputType.TYPE_TEXT_VARIATION_PASSWORD));pinInput.setInputType(InputType.TYPE_CLASS_NUMBER|(on?InputType.TYPE_NUMBER_VARIATION_NORMAL:InputType.TYPE_NUMBER_VARIATION_PASSWORD));password.setSelection(Math.max(0,Math.min(passwordSelection,password.length())));pinInput.setSelection(Math.max(0,Math.min(pinSelection,pinInput.length())));});Button generate=button("Generate password");root.addView(generate,new LinearLayout.LayoutParams(MATCH_PARENT,dp(46)));generate.setOnClickListener(v->{password.setText(generatePassword());show.setChecked(true);});
        // questionInputs is shared by the add and remove buttons and by the save handler, which
        // reads the current pairs from it in display order.
        TextView sectionTitle=label("Security Questions",16,CYAN,true);sectionTitle.setPadding(0,dp(18),0,dp(6));root.addView(sectionTitle);LinearLayout questionList=column();root.addView(questionList);List<EditText[]> questionInputs=new ArrayList<>();
        // For an existing record, loads its questions ordered by position and then id, decrypting
        // both columns; any read or decrypt failure shows an error and returns before the dialog
        // is created.
        if(existing!=null){try(Cursor c=helper.getReadableDatabase().query("account_security_questions",new String[]{"question","answer"},"account_id=?",new String[]{String.valueOf(existing.id)},null,null,"position ASC, id ASC")){while(c.moveToNext())addQuestionEditor(questionList,questionInputs,decryptNullable(c.getString(0)),decryptNullable(c.getString(1)));}catch(Exception e){error("Unable to load security questions. No changes made.");return;}}
        // Makes sure the editor always shows at least one empty question pair to fill in.
        if(questionInputs.isEmpty())addQuestionEditor(questionList,questionInputs,"","");Button addQuestion=button("+ Add Security Question");root.addView(addQuestion,new LinearLayout.LayoutParams(MATCH_PARENT,dp(46)));addQuestion.setOnClickListener(v->addQuestionEditor(questionList,questionInputs,"",""));
        // Save and Cancel are given null listeners and then replaced in the show listener, so a
        // failed validation can return without the dialog closing. Title is required, plus at
        // least one of username, email or account number. Secret fields are encrypted before the
        // transaction opens, so an encryption failure reaches the outer catch and nothing is
        // written.
        EditText notesInput=field(root,"Notes",notes,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE,true);AlertDialog d=new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(existing==null?"Add Account":"Edit Account").setView(wrap).setNegativeButton("Cancel",null).setPositiveButton("Save",null).create();d.setOnCancelListener(x->{if((launchedForAdd&&existing==null)||launchedForView)finish();});d.setOnShowListener(x->{d.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v->{if((launchedForAdd&&existing==null)||launchedForView)finish();else d.dismiss();});d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String t=title.getText().toString().trim();String u=username.getText().toString().trim(),em=email.getText().toString().trim();if(t.isEmpty()){title.setError("Title is required");title.requestFocus();return;}if(u.isEmpty()&&em.isEmpty()&&accountNumberInput.getText().toString().trim().isEmpty()){accountNumberInput.setError("Enter a username, email, or account number");accountNumberInput.requestFocus();return;}try{long now=System.currentTimeMillis();ContentValues values=new ContentValues();values.put("title",t);values.put("username",u);values.put("email",em);values.put("password",FusionCrypto.encrypt(password.getText().toString()));values.put("pin",FusionCrypto.encrypt(pinInput.getText().toString()));values.put("notes",FusionCrypto.encrypt(notesInput.getText().toString()));values.put("account_number",FusionCrypto.encrypt(accountNumberInput.getText().toString()));values.put("updated_at",now);
                    // Rejects any pair with only one side filled and focuses the empty side; pairs
                    // that are fully filled or fully empty pass. An update must match exactly one
                    // row, and the old questions are deleted inside the same transaction so they
                    // can be rewritten from the editor.
                    for(EditText[] question:questionInputs){String qText=question[0].getText().toString().trim();String aText=question[1].getText().toString().trim();if(qText.isEmpty()==aText.isEmpty())continue;EditText bad=qText.isEmpty()?question[0]:question[1];bad.setError("Both question and answer are required");bad.requestFocus();return;}android.database.sqlite.SQLiteDatabase db=helper.getWritableDatabase();db.beginTransaction();try{long accountId;if(existing==null){values.put("created_at",now);accountId=db.insertOrThrow(TABLE,null,values);}else{accountId=existing.id;if(db.update(TABLE,values,"id=?",new String[]{String.valueOf(accountId)})!=1)throw new IllegalStateException("Account not found");db.delete("account_security_questions","account_id=?",new String[]{String.valueOf(accountId)});}
                        // Skips fully empty pairs and numbers the rest from 0, so rows filled,
                        // empty, filled are stored with positions 0 and 1, and savedPosition ends
                        // as the number of rows written.
                        int savedPosition=0;for(EditText[] question:questionInputs){String qText=question[0].getText().toString().trim();String aText=question[1].getText().toString().trim();if(qText.isEmpty()&&aText.isEmpty())continue;ContentValues qv=new ContentValues();qv.put("account_id",accountId);qv.put("question",FusionCrypto.encrypt(qText));qv.put("answer",FusionCrypto.encrypt(aText));qv.put("position",savedPosition++);if(db.insertOrThrow("account_security_questions",null,qv)<=0)throw new IllegalStateException("Security question was not saved");}
                        // Rolls back unless every non-empty question row was stored.
                        try(Cursor verify=db.rawQuery("SELECT COUNT(*) FROM account_security_questions WHERE account_id=?",new String[]{String.valueOf(accountId)})){if(!verify.moveToFirst()||verify.getInt(0)!=savedPosition)throw new IllegalStateException("Security questions were not saved correctly (expected "+savedPosition+")");}
                        // Reached only when the count check passes; endTransaction commits only if
                        // this flag was set, and otherwise rolls back both the account and its
                        // questions.
                        db.setTransactionSuccessful();
                    }finally{db.endTransaction();}
                    // Runs after the transaction has been committed.
                    Toast.makeText(this,"Account saved",Toast.LENGTH_SHORT).show();
                    // A single-purpose launch (adding a new account, or viewing by id) closes the
                    // activity after saving; otherwise the dialog closes and the list is rebuilt
                    // to show the change.
                    if((launchedForAdd&&existing==null)||launchedForView)finish();else{d.dismiss();refresh();}}catch(Exception e){error("Unable to save account: "+e.getMessage());}});});d.show();}

    /**
     * Loads one row by id for a view-only launch; a missing row or a query failure shows an error
     * and finishes the activity once it is dismissed, since no list is visible behind it.
     */
    private void showAccountById(int id){try(Cursor cursor=helper.getReadableDatabase().query(TABLE,new String[]{"id","title","username","email","password","pin","notes","account_number"},"id=?",new String[]{String.valueOf(id)},null,null,null)){if(!cursor.moveToFirst()){error("Account not found").setOnDismissListener(x->finish());return;}Entry entry=new Entry();entry.id=cursor.getLong(0);entry.title=cursor.getString(1);entry.username=cursor.getString(2);entry.email=cursor.getString(3);entry.password=cursor.getString(4);entry.pin=cursor.getString(5);entry.notes=cursor.getString(6);entry.accountNumber=cursor.getString(7);showDetails(entry);}catch(Exception e){error("Unable to load account: "+e.getMessage()).setOnDismissListener(x->finish());}}
    /**
     * Decrypts all secrets up front and aborts on any failure, finishing a view-only launch once
     * the error is dismissed. Username, email and account number are shown only if not blank, and
     * password and PIN start masked.
     */
    private void showDetails(Entry r){String pass,pin,notes,account;try{pass=decryptNullable(r.password);pin=decryptNullable(r.pin);notes=decryptNullable(r.notes);account=decryptNullable(r.accountNumber);}catch(Exception e){error("Unable to decrypt account.").setOnDismissListener(x->{if(launchedForView)finish();});return;}ScrollView scroll=new ScrollView(this);LinearLayout root=column();root.setPadding(dp(18),dp(10),dp(18),dp(18));scroll.addView(root);addTextAndCopy(root,"Username",r.username,false);addTextAndCopy(root,"Email",r.email,false);addTextAndCopy(root,"Account Number",account,true);addSecretAndCopy(root,"Password",pass);addSecretAndCopy(root,"PIN",pin);
        // Each stored question is shown in full while its answer is masked. Closing or cancelling
        // finishes the activity only for a view-only launch, and Edit reopens the same Entry in
        // showEditor.
        try(Cursor c=helper.getReadableDatabase().query("account_security_questions",new String[]{"question","answer"},"account_id=?",new String[]{String.valueOf(r.id)},null,null,"position ASC, id ASC")){while(c.moveToNext()){String question=decryptNullable(c.getString(0));String answer=decryptNullable(c.getString(1));root.addView(label("Security Question: "+question,15,WHITE,true));addSecretAndCopy(root,"Answer",answer);}}catch(Exception e){error("Unable to read security questions.").setOnDismissListener(x->{if(launchedForView)finish();});return;}if(!blank(notes)){TextView nv=label("Notes\n"+notes,15,WHITE,false);nv.setPadding(0,dp(16),0,dp(8));root.addView(nv);}new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(r.title).setView(scroll).setNegativeButton("Close",(x,y)->{if(launchedForView)finish();}).setPositiveButton("Edit",(x,y)->showEditor(r)).setOnCancelListener(x->{if(launchedForView)finish();}).show();}
    /**
     * Blank values are skipped entirely; the numeric flag is passed on as copy's sensitive flag,
     * and only the account number call sets it.
     */
    private void addTextAndCopy(LinearLayout root,String name,String value,boolean numeric){if(blank(value))return;TextView tv=label(name+": "+value,15,WHITE,false);tv.setPadding(0,dp(12),0,dp(6));root.addView(tv);Button b=button("Copy "+name);root.addView(b,new LinearLayout.LayoutParams(MATCH_PARENT,dp(43)));b.setOnClickListener(v->copy(name,value,numeric));}
    /**
     * Skips only null or empty values, unlike blank. The show button flips a per-field
     * AtomicBoolean because the lambda needs state it can change, and the copy button always marks
     * the value sensitive.
     */
    private void addSecretAndCopy(LinearLayout root,String name,String value){if(value==null||value.isEmpty())return;TextView tv=label(name+": ••••••••",15,WHITE,false);tv.setPadding(0,dp(14),0,dp(6));root.addView(tv);Button show=button("Show "+name);root.addView(show,new LinearLayout.LayoutParams(MATCH_PARENT,dp(43)));AtomicBoolean visible=new AtomicBoolean(false);show.setOnClickListener(v->{visible.set(!visible.get());tv.setText(name+": "+(visible.get()?value:"••••••••"));show.setText((visible.get()?"Hide ":"Show ")+name);});Button copy=button("Copy "+name);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,dp(43));p.topMargin=dp(6);root.addView(copy,p);copy.setOnClickListener(v->copy(name,value,true));}
    /**
     * On API 33 and above, sensitive clips carry EXTRA_IS_SENSITIVE in their description extras,
     * which tells the system to hide the content in clipboard previews. Older versions copy the
     * plain clip.
     */
    private void copy(String name,String value,boolean sensitive){ClipboardManager cm=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);if(cm==null){error("Clipboard unavailable");return;}ClipData clip=ClipData.newPlainText(name,value);if(sensitive&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){android.os.PersistableBundle b=new android.os.PersistableBundle();b.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE,true);clip.getDescription().setExtras(b);}cm.setPrimaryClip(clip);Toast.makeText(this,name+" copied",Toast.LENGTH_SHORT).show();}
    /**
     * Deletes the account's questions and then the account in one transaction, so either both go
     * or neither does; the list is rebuilt only after the commit.
     */
    private void confirmDelete(Entry r){new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle("Delete "+r.title+"?").setMessage("This account will be permanently deleted.").setNegativeButton("Cancel",null).setPositiveButton("Delete",(d,w)->{try{android.database.sqlite.SQLiteDatabase db=helper.getWritableDatabase();db.beginTransaction();try{db.delete("account_security_questions","account_id=?",new String[]{String.valueOf(r.id)});db.delete(TABLE,"id=?",new String[]{String.valueOf(r.id)});db.setTransactionSuccessful();}finally{db.endTransaction();}refresh();Toast.makeText(this,"Account deleted",Toast.LENGTH_SHORT).show();}catch(Exception e){error("Unable to delete account");}}).show();}

    /**
     * Each row keeps its input pair as a single array object, so Remove deletes exactly that pair
     * from the shared list by reference and removes its views from the container.
     */
    private void addQuestionEditor(LinearLayout container,List<EditText[]> inputs,String question,String answer){LinearLayout row=column();LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);rp.topMargin=dp(8);container.addView(row,rp);EditText q=field(row,"Hint Question",question,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,false);EditText a=field(row,"Answer",answer,InputType.TYPE_CLASS_TEXT,false);final EditText[] pair={q,a};inputs.add(pair);Button remove=button("Remove Question");row.addView(remove,new LinearLayout.LayoutParams(MATCH_PARENT,dp(42)));remove.setOnClickListener(v->{inputs.remove(pair);container.removeView(row);});}
    /**
     * Builds a 22-character password; each character is drawn on its own from the 66-character
     * alphabet using SecureRandom.nextInt(alphabet.length()).
     */
    private String generatePassword(){String alphabet="ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!@#$%&*-_";SecureRandom r=new SecureRandom();StringBuilder b=new StringBuilder();for(int i=0;i<22;i++)b.append(alphabet.charAt(r.nextInt(alphabet.length())));return b.toString();}
    /**
     * All failures in this activity appear through this single OK-only dialog, and none of them
     * finishes the activity by itself; the dialog is returned so a caller can finish on dismiss.
     */
    private AlertDialog error(String m){return new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle("Fusion Password Manager").setMessage(m).setPositiveButton("OK",null).show();}
}
