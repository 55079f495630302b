// Stand-in for the PayCards recognizer's camera scan screen: shows a plain screen and scans nothing
// by itself; a run plays the scan by handing it a Card (or null to cancel) through setCardResult.
package cards.pay.paycardsrecognizer.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import cards.pay.paycardsrecognizer.sdk.Card;
import cards.pay.paycardsrecognizer.sdk.ScanCardIntent;

public class ScanCardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Scan card");
        setContentView(text);
    }

    /** Sets the scan's result (RESULT_OK with the card, RESULT_CANCELED for null) and closes. */
    public void setCardResult(Card card) {
        if (card != null) {
            setResult(RESULT_OK, new Intent().putExtra(ScanCardIntent.RESULT_PAYCARDS_CARD, card));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
