// Stand-in for the PayCards recognizer's ScanCardIntent: builds the intent that opens the
// stand-in scan screen (ui.ScanCardActivity) with the scan options as extras.
package cards.pay.paycardsrecognizer.sdk;

import android.content.Context;
import android.content.Intent;

import cards.pay.paycardsrecognizer.sdk.ui.ScanCardActivity;

public final class ScanCardIntent {

    public static final String RESULT_PAYCARDS_CARD = "RESULT_PAYCARDS_CARD";

    private ScanCardIntent() {
    }

    public static final class Builder {

        private final Context context;
        private boolean saveCard;
        private boolean scanExpirationDate = true;
        private boolean scanCardHolder = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setSaveCard(boolean saveCard) {
            this.saveCard = saveCard;
            return this;
        }

        public Builder setScanExpirationDate(boolean scanExpirationDate) {
            this.scanExpirationDate = scanExpirationDate;
            return this;
        }

        public Builder setScanCardHolder(boolean scanCardHolder) {
            this.scanCardHolder = scanCardHolder;
            return this;
        }

        public Intent build() {
            return new Intent(context, ScanCardActivity.class)
                    .putExtra("saveCard", saveCard)
                    .putExtra("scanExpirationDate", scanExpirationDate)
                    .putExtra("scanCardHolder", scanCardHolder);
        }
    }
}
