/*
 * Shows one forum's thread list: posts cached in the local database appear at once, and worker
 * threads fetch pages from the server, save them, reload the list from the database and post
 * message 101 so the handler binds or refreshes the adapter. Worker threads never touch views
 * themselves; they only send message codes to the handler, which runs on the UI thread. The next
 * page number for load-more is kept in preferences under the forum id. The same screen adds or
 * removes the forum from the user's favourites over HTTP and records the result in the database,
 * and it asks for a board password when the handler is told to.
 */
package com.welrozo.sns.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.welrozo.sns.R;
import com.welrozo.sns.base.BaseActivity;
import com.welrozo.sns.base.Constant;
import com.welrozo.sns.base.Settings;
import com.welrozo.sns.data.delegate.PostAdapter;
import com.welrozo.sns.data.handler.HupuDatabaseHelper;
import com.welrozo.sns.data.model.HupuBBSForum;
import com.welrozo.sns.data.model.HupuBBSLoginInfo;
import com.welrozo.sns.data.model.HupuBBSPost;
import com.welrozo.sns.ui.component.HupuBBSListView;
import com.welrozo.sns.ui.component.HupuSNSNavigationBar;
import com.welrozo.sns.utilities.HupuHttpConnection;
import com.welrozo.sns.utilities.PreferenceStore;

import java.util.ArrayList;

/**
 * display thread list of one forum
 * 
 * 
 */
public class HupuBBSForumActivity extends BaseActivity {

  /**
   * Local handler message codes; they sit in one switch with inherited codes and Constant codes,
   * so their values must differ from those, since duplicate case labels do not compile.
   */
  private static final int STOP_REFRESH = 9999;
  private static final int START_FAVO = 19999;
  private static final int STOP_FAVO = 29999;
  private HupuBBSListView postList;
  private LinearLayout navigationBar;
  private HupuDatabaseHelper databaseHelper;
  private PostAdapter postAdapter;
  private ArrayList<HupuBBSPost> posts;
  private String fid;
  /**
   * Stays false until the first message 101 creates and binds the adapter; after that, 101 only
   * swaps in the new list.
   */
  private boolean isActive = false;
  /**
   * True when the forum_type extra equals the logged-in uid; it hides the favourite button and
   * enables the options menu.
   */
  private boolean isFavo = false;
  /**
   * Preference key prefix; onCreate appends fid so each forum keeps its own refresh time, e.g. fid
   * "34" gives "posts_update_time34".
   */
  private String posts_update_time = "posts_update_time";
  /**
   * Page to request on load-more; page 1 comes from refresh, so it resets to 2 and is saved under
   * fid.
   */
  private int pageIndex = 2;
  /**
   * Set by worker threads just before they send SHOW_TOAST, which displays it.
   */
  private String hintInfo = "";
  private String fname;
  private Handler handler;
  private String cid;
  /**
   * Board password for this forum, loaded for the logged-in uid; requests send only its MD5
   * string.
   */
  private String boardpw = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.post_list);
    databaseHelper = HupuDatabaseHelper.getInstance(this);
    cid = this.getIntent().getStringExtra("post_cid");
    fid = this.getIntent().getStringExtra("post_fid");
    fname = getIntent().getStringExtra("name");
    if (HupuBBSLoginInfo.getInstance().isLogin()) {
      // A caller must supply the forum_type extra whenever a user is logged in, because it is
      // dereferenced here.
      isFavo = this.getIntent().getStringExtra("forum_type")
          .equals(HupuBBSLoginInfo.getInstance().getUid());
      boardpw = databaseHelper.queryForumPwByFid(fid, HupuBBSLoginInfo
          .getInstance().getUid());
    }
    posts_update_time += fid;
    navigationBar = (LinearLayout) findViewById(R.id.navigationbar);
    navigationBar.addView(HupuSNSNavigationBar.getInstance()
        .getNavigationBar(this, fname, HupuSNSNavigationBar.POSTS_SCREEN));
    postList = (HupuBBSListView) findViewById(R.id.post_list);
    // Stops any refresh or load-more indicator and shows the stored refresh time before listeners
    // are attached.
    onLoad();
    postList.setXListViewListener(new HupuBBSListView.IXListViewListener() {
      @Override
      public void onRefresh() {
        new GetDataTask().execute();
      }

      @Override
      public void onLoadMore() {
        new MoreDataTask().execute();
      }
    });
    // Created on the UI thread, so every view change requested by a worker happens here; messages
    // are ignored once the activity is finishing.
    handler = new Handler() {
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (!HupuBBSForumActivity.this.isFinishing()) {
          switch (msg.what) {
            // First 101 builds the adapter and removes the loading overlay; later ones replace the
            // posts and stop the pull indicators.
            case 101:
              if (!isActive) {
                isActive = true;
                postAdapter = new PostAdapter(HupuBBSForumActivity.this, posts);
                postList.setAdapter(postAdapter);
                postList.setRefreshTime(Settings.getInstance().getUpdateTime(
                    HupuBBSForumActivity.this, posts_update_time));
                // dismiss thread
                dismissShowConnect();
              } else {
                postAdapter.setPosts(posts);
                postAdapter.notifyDataSetChanged();
                onLoad();
              }
              break;
            case Constant.SHOW_TOAST_NET_INFO:
              showToast(PreferenceStore.getInstance(
                  HupuBBSForumActivity.this).getHintInfo("net_hint_info", ""));
              if (isActive) {
                onLoad();
              }
              break;
            case Constant.SHOW_ERROR:
              Bundle bundle = msg.getData();
              String error_info = bundle.getString("text");
              dismissShowConnect(); // dismiss thread
              showToast(error_info);
              break;
            case STOP_REFRESH:
              dismissShowConnect(); // dismiss thread
              onLoad();
              break;
            case SHOW_LOADING: // notify thread to show
              showConnectStatus(HupuBBSForumActivity.this, getWindow()
                  .getDecorView().findViewById(android.R.id.content),
                  navigationBar);
              break;
            // Disables the favourite button and shows its spinner while the add request runs;
            // STOP_FAVO undoes this.
            case START_FAVO:
              findViewById(R.id.settings).setEnabled(false);
              ((Button) findViewById(R.id.settings)).setText("");
              findViewById(R.id.settings_loading).setVisibility(View.VISIBLE);
              break;
            case SHOW_LOGIN_OFF:
              showLoginOffHint(); // off sns login status
              break;
            // isFavo is read here after the worker updated it, so a successful add hides the
            // button.
            case SHOW_TOAST:
              showToast(hintInfo); // notify user status
              if (isFavo) {
                findViewById(R.id.settings).setVisibility(View.GONE);
              } else {
                findViewById(R.id.settings).setVisibility(View.VISIBLE);
              }
              break;
            // Prompts for the board password; confirming it triggers a fresh page-1 fetch.
            case Constant.SHOW_FORUM_PW:
              buildDialog().show();
              break;
            case STOP_FAVO:
              findViewById(R.id.settings).setEnabled(true);
              ((Button) findViewById(R.id.settings)).setText(R.string.store);
              findViewById(R.id.settings_loading).setVisibility(View.INVISIBLE);
            default:
              break;
          }
        }
      };

    };
    postList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {
        // Row 0 is the list header and the last row is the footer, so only rows in between open a
        // thread, mapped to posts index position - 1, e.g. position 1 opens posts.get(0).
        if (posts.size() >= position) {
          // when click end of list ,do nothing
          if (position >= parent.getCount() - 1 || position <= 0) {
            return;
          }
          Log.d("position", "position_" + position);
          Intent intent = new Intent(HupuBBSForumActivity.this,
              HupuBBSPostActivity.class);
          intent.putExtra("tid", posts.get(position - 1).getPid());
          intent.putExtra("name", getIntent().getStringExtra("name"));
          intent.putExtra("fid", fid);
          startActivity(intent);
        }
      }
    });
    // Refreshes the "last updated" label on touch down so it is current when a pull starts;
    // returning false lets the list still scroll.
    postList.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          postList.setRefreshTime(Settings.getInstance().getUpdateTime(
              HupuBBSForumActivity.this, posts_update_time));
          return false;
        } else {
          return false;
        }
      }
    });
    postList.setPullLoadEnable(true);
    findViewById(R.id.settings).setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            if (HupuBBSLoginInfo.getInstance().isLogin()) {
              // Network work runs off the UI thread: START_FAVO shows the spinner, STOP_FAVO
              // restores the button, and on success the forum is saved with the user's uid before
              // SHOW_TOAST reports the outcome.
              new Thread() {
                public void run() {
                  sendMessage(START_FAVO);
                  final boolean status = HupuHttpConnection
                      .getInstance()
                      .favouriteHandle(
                          HupuBBSForumActivity.this,
                          settings.getApiHostPath(HupuBBSForumActivity.this,
                              "apiHostPath", "www.sns.example")
                              + "addusercollectedboards?boardid=" + fid,
                          handler);
                  sendMessage(STOP_FAVO);
                  if (status) {
                    isFavo = true;
                    hintInfo = "收藏成功!";
                    HupuBBSForum data = new HupuBBSForum(cid, fid, fname,
                        HupuBBSLoginInfo.getInstance().getUid());
                    databaseHelper.saveUserForum(data);
                  } else {
                    hintInfo = "收藏失败...";
                  }
                  sendMessage(SHOW_TOAST);
                }
              }.start();
            } else {
              sendMessage(SHOW_LOGIN_OFF); // off sns login status
            }
          }
        });
    if (isFavo) {
      findViewById(R.id.settings).setVisibility(View.GONE);
    }
    // Cached posts are read before the post() below, which depends on them being set.
    posts = databaseHelper.queryAllPostListById(fid, true);
    // Runs after the list is attached: an empty cache shows the loading overlay and fetches page
    // 1; otherwise the cache is shown and page 1 is refetched when the stored gap is 0 or over
    // 120000 ms, i.e. two minutes.
    postList.post(new Runnable() {
      @Override
      public void run() {
        if (posts.size() == 0) { // first come in
          sendMessage(SHOW_LOADING);
          startThreadToUpdateList(1);
        } else {
          updateScreen();
          long spaceTime = settings.getRefreshSpaceTime(
              HupuBBSForumActivity.this, posts_update_time);
          if (spaceTime == 0 || spaceTime > 120000L) {
            postList.showRefreshView();
            startThreadToUpdateList(1);
          }
        }
      }

    });
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Only favourite forums get the menu; it is inflated once while empty and cleared for
    // non-favourites.
    if (isFavo && menu.size() == 0) {
      getMenuInflater().inflate(R.menu.favo, menu);
    }
    if (!isFavo) {
      menu.clear();
    }
    return true;
  };

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.del_favo:
        if (HupuBBSLoginInfo.getInstance().isLogin()) {
          new Thread() {
            public void run() {
              final boolean status = HupuHttpConnection
                  .getInstance()
                  .favouriteHandle(
                      HupuBBSForumActivity.this,
                      settings.getApiHostPath(HupuBBSForumActivity.this,
                          "apiHostPath", "www.sns.example")
                          + "delusercollectedboards?boardid=" + fid, handler);
              if (status) {
                isFavo = false;
                hintInfo = "移除成功!";
                // On removal the forum row is saved with owner "0" instead of the uid.
                HupuBBSForum data = new HupuBBSForum(cid, fid, fname, "0");
                databaseHelper.saveUserForum(data);
              } else {
                hintInfo = "移除失败...";
              }
              sendMessage(SHOW_TOAST);
            }
          }.start();
        } else {
          sendMessage(SHOW_LOGIN_OFF); // off sns login status
        }
        break;

      default:
        break;
    }
    return true;
  }

  /**
   * Does nothing in the background; onPostExecute runs on the UI thread and starts a page-1 fetch
   * for pull-to-refresh.
   */
  private class GetDataTask extends AsyncTask<Void, Void, String[]> {
    @Override
    protected String[] doInBackground(Void... params) {
      return new String[0];
    }

    @Override
    protected void onPostExecute(String[] result) {
      startThreadToUpdateList(1);
      super.onPostExecute(result);
    }
  }

  /**
   * Reloads the saved page index before fetching, so load-more continues where the last fetch for
   * this fid left off.
   */
  private class MoreDataTask extends AsyncTask<Void, Void, String[]> {
    @Override
    protected String[] doInBackground(Void... params) {
      return new String[0];
    }

    @Override
    protected void onPostExecute(String[] result) {
      initPageIndex();
      startThreadToUpdateList(pageIndex);
      super.onPostExecute(result);
    }
  }

  /**
   * Message 101 is sent only when there are posts, so an empty list never replaces the adapter
   * contents.
   */
  private void updateScreen() {
    if (posts.size() != 0) {
      sendMessage(101);
    }
  }

  /**
   * Fetches one page on a worker thread, assuming getPosts returns a list and never null. Page 1
   * or an empty result resets the next page to 2, and a non-empty page 1 first clears this forum's
   * cached posts. A later page advances the index only if its last post reports a next page, e.g.
   * load-more of page 2 whose last post has isHasNext() true saves 3. New posts are saved, the
   * refresh time stamped and the full list reloaded from the database for display; an empty result
   * just stops the indicators.
   */
  private void startThreadToUpdateList(final int page) {
    new Thread() {
      public void run() {
        ArrayList<HupuBBSPost> newPosts = HupuHttpConnection.getInstance()
            .getPosts(
                HupuBBSForumActivity.this,
                settings.getApiHostPath(HupuBBSForumActivity.this,
                    "apiHostPath", "www.sns.example")
                    + "getboardthreads?order=1&fid=" + fid + "&page=" + page
                    + "&num=" + Constant.POST_NUM + "&boardpw="
                    + get32MD5Str(boardpw),
                fid, handler);
        if (page == 1 || newPosts.size() == 0) {
          pageIndex = 2;
          savePageIndex();
          if (newPosts.size() != 0) {
            databaseHelper.clearForumPostListByFid(fid);
          }
        } else {
          if (newPosts.get(newPosts.size() - 1).isHasNext()) {
            pageIndex++;
            savePageIndex();
          }
        }
        if (newPosts.size() != 0) {
          databaseHelper.savePostList(newPosts);
          // save refresh time parameter
          settings.setUpdateTime(HupuBBSForumActivity.this,
              posts_update_time);
          posts = databaseHelper.queryAllPostListById(fid, false);
          updateScreen();
        } else {
          sendMessage(STOP_REFRESH);
        }
      }
    }.start();
  }

  /**
   * Stored as a string keyed by fid alone; initPageIndex parses it back, defaulting to "2".
   */
  private void savePageIndex() {
    PreferenceStore.getInstance(this).putString(fid, pageIndex + "");
  }

  private void initPageIndex() {
    pageIndex = Integer.parseInt(PreferenceStore.getInstance(this).getString(
        fid, "2"));
  }

  /**
   * Called after every refresh or load-more ends so the list's indicators stop and the label shows
   * the latest saved time.
   */
  private void onLoad() {
    postList.stopRefresh();
    postList.stopLoadMore();
    postList.setRefreshTime(Settings.getInstance().getUpdateTime(this,
        posts_update_time));
  }

  /**
   * OK stores the trimmed password for this fid and uid, then refetches page 1 with the loading
   * overlay; Cancel just closes.
   */
  private Dialog buildDialog() {
    View textEntryView = LayoutInflater.from(HupuBBSForumActivity.this)
        .inflate(R.layout.forum_pw_dialog, null);
    final EditText edit_text = (EditText) textEntryView
        .findViewById(R.id.board_pw);
    AlertDialog.Builder builder = new AlertDialog.Builder(
        HupuBBSForumActivity.this);
    builder.setIcon(R.drawable.icon);
    builder.setTitle(fname);
    builder.setView(textEntryView);
    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        boardpw = edit_text.getText().toString().trim();
        databaseHelper.saveForumPwd(fid, boardpw,
            HupuBBSLoginInfo.getInstance().getUid());
        sendMessage(SHOW_LOADING); // notify thread to show
        startThreadToUpdateList(1);
      }
    });
    CheckBox cb = (CheckBox) textEntryView.findViewById(R.id.show_pw);
    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Switching input type between visible and hidden password, then moving the cursor back to
        // the end of the text.
        if (isChecked) {
          edit_text.setInputType(InputType.TYPE_CLASS_TEXT
              | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
          edit_text.setSelection(edit_text.length());
        } else {
          edit_text.setInputType(InputType.TYPE_CLASS_TEXT
              | InputType.TYPE_TEXT_VARIATION_PASSWORD);
          edit_text.setSelection(edit_text.length());
        }
      }
    });
    builder.setNegativeButton("取消", null);
    return builder.create();
  }

  /**
   * Safe to call from any thread in the sense that it only queues a message; the handler acts on
   * it later on the UI thread.
   */
  private void sendMessage(int what) {
    Message msg = new Message();
    msg.what = what;
    handler.sendMessage(msg);
  }

}
