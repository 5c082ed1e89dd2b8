// Stand-in for the faranjit CurrencyEditText: a money EditText whose typed digits fill the amount from the cents up.
package faranjit.currency.edittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

/**
 * Every change is reformatted from its digits as an amount with two decimals, grouped by
 * thousands: typing 1, 2, 3, 4, 5 shows 123.45. getCurrencyDouble reads the shown amount back.
 */
public class CurrencyEditText extends AppCompatEditText {
    private final DecimalFormat format = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
    private boolean formatting;

    public CurrencyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Digits are typed; the key listener also lets through the separators the formatting writes.
        setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) {
                    return;
                }
                String digits = s.toString().replaceAll("[^0-9]", "");
                String shown = digits.isEmpty() ? "" : format.format(new BigDecimal(digits).movePointLeft(2));
                if (!shown.equals(s.toString())) {
                    formatting = true;
                    s.replace(0, s.length(), shown);
                    formatting = false;
                }
            }
        });
    }

    public double getCurrencyDouble() throws ParseException {
        return format.parse(String.valueOf(getText())).doubleValue();
    }
}
