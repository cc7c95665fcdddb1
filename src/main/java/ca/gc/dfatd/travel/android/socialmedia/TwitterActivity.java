/*
 * Displays a title and a message passed in the starting intent's extras under the keys "title" and
 * "message", with its own toolbar and a menu. The home item starts TravelActivity with a plain
 * intent; any other item goes to the default handling.
 */
package ca.gc.dfatd.travel.android.socialmedia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.TravelActivity;
import ca.gc.dfatd.travel.android.TravelBaseActivity;

public class TwitterActivity extends TravelBaseActivity {
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_twitter);
    // The new content replaced the main screen's toolbar, so this screen's own one takes its place.
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

    TextView title = (TextView) findViewById(R.id.title);
    TextView message = (TextView) findViewById(R.id.message);

    Intent intent = getIntent();
    String titleStr = intent.getStringExtra("title");
    String messageStr = intent.getStringExtra("message");

    // A missing extra yields null, which leaves that text view empty.
    title.setText(titleStr);
    message.setText(messageStr);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    getMenuInflater().inflate(R.menu.twitter, menu);
    // Returning true makes the inflated menu visible.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    final int id = item.getItemId();

    if (id == R.id.action_home) {
      final Intent intent = new Intent(this, TravelActivity.class);
      startActivity(intent);
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }

  }
}
