/*
 * Gives the quick access wallet a single card, drawn at the size the system asks for.
 * onWalletCardsRequested builds the card image and a pending intent that opens the app's launch
 * activity with the quick give action. It then reports that one card as selected. Any exception
 * while building is reported as a failure carrying the app icon and a message. Card selection and
 * wallet dismissal do nothing.
 */
package app.prirelin.nfc;

import kotlin.collections.CollectionsKt;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.service.quickaccesswallet.GetWalletCardsCallback;
import android.service.quickaccesswallet.GetWalletCardsError;
import android.service.quickaccesswallet.GetWalletCardsRequest;
import android.service.quickaccesswallet.GetWalletCardsResponse;
import android.service.quickaccesswallet.QuickAccessWalletService;
import android.service.quickaccesswallet.SelectWalletCardRequest;
import android.service.quickaccesswallet.WalletCard;

/** Quick access wallet service. */
public final class WalletService extends QuickAccessWalletService {

    /**
     * Fixed id for the only card, so every request describes the same card.
     */
    private static final String CARD_ID = "vibeout-default";
    public static final String ACTION_QUICK_GIVE = "app.prirelin.nfc.action.QUICK_GIVE";

    @Override
    public void onWalletCardSelected(SelectWalletCardRequest request) {}

    @Override
    public void onWalletCardsRequested(GetWalletCardsRequest request, GetWalletCardsCallback callback) {
        try {
            int width = request.getCardWidthPx();
            int height = request.getCardHeightPx();
            WalletCard card = new WalletCard.Builder(CARD_ID,
                cardImage(width, height), "Vibeout NFC",
                quickGivePendingIntent()
            ).setCardIcon(Icon.createWithResource(this, getApplicationInfo().icon)).build();
            // The 0 is the selected index and points at the only card in the list.
            callback.onSuccess(new GetWalletCardsResponse(CollectionsKt.listOf(card), 0));
        } catch (Exception e) {
            Icon fallback = Icon.createWithResource(this, getApplicationInfo().icon);
            // A fixed message is used when the exception carries none.
            callback.onFailure(new GetWalletCardsError(fallback, e.getMessage() != null ? e.getMessage() : "Could not load the card."));
        }
    }

    private Icon cardImage(int width, int height) {
        // Clamping to 1 avoids asking createBitmap for a zero or negative size, which it rejects.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.parseColor("#0f172a"));

        Drawable icon = getApplicationInfo().loadIcon(getPackageManager());
        // The icon side is 55% of the height, capped at a third of the width. For example, 600 by
        // 400 gives min(220, 200) = 200, placed at left 200 and top 100.
        int size = Math.min((int) (height * 0.55f), width / 3);
        int left = (width - size) / 2;
        int top = (height - size) / 2;
        icon.setBounds(left, top, left + size, top + size);
        icon.draw(canvas);

        Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        label.setColor(Color.WHITE);
        label.setTextSize(height * 0.12f);
        label.setTextAlign(Paint.Align.CENTER);
        // Text size is 12% of the height. It is centered horizontally with its baseline at 88% of
        // the height, so 352 for a height of 400, below an icon ending at 300.
        canvas.drawText("Vibeout NFC", width / 2f, height * 0.88f, label);

        return Icon.createWithBitmap(bitmap);
    }

    private PendingIntent quickGivePendingIntent() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Without a launch intent, an empty intent is used, carrying only the action and flags set
        // below.
        if (intent == null) intent = new Intent();
        intent.setAction(ACTION_QUICK_GIVE);
        // NEW_TASK allows a start from outside an activity. SINGLE_TOP with CLEAR_TOP brings an
        // existing activity forward instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // UPDATE_CURRENT replaces the extras of a pending intent that already has request code 0;
        // IMMUTABLE stops the sender's receiver from changing it.
        return PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    @Override
    public void onWalletDismissed() { }
}
