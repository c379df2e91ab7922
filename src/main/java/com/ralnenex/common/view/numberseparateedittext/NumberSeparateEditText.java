/*
 * Reformats the text after every edit: it strips the spaces, cuts the rest to maxLength, rebuilds
 * it with a space before each position the ExpandParameter matches, and writes it back only when
 * that differs, keeping the cursor after the same count of non-space characters.
 */
package com.ralnenex.common.view.numberseparateedittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 分隔号码输入框: as the user types, keeps at most maxLength characters and puts a space where
 * the ExpandParameter matches, e.g. "138 1234 5678" for separators at 3 and 7. getNumber()
 * returns the text without the spaces.
 */
public class NumberSeparateEditText extends EditText {

    private static final char SEPARATOR = ' ';

    /**
     * Set while the watcher rewrites the text, since that rewrite fires afterTextChanged again;
     * the nested call then returns at once.
     */
    private boolean mFormatting;

    public NumberSeparateEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpand(final int maxLength, final ExpandParameter parameter) {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mFormatting) return;
                String text = s.toString();
                String number = text.replace(String.valueOf(SEPARATOR), "");
                if (number.length() > maxLength) number = number.substring(0, maxLength);
                StringBuilder formatted = new StringBuilder();
                for (int i = 0; i < number.length(); i++) {
                    // The i > 0 check keeps a separator off the front even if position 0 matches.
                    if (i > 0 && parameter.matching(i)) formatted.append(SEPARATOR);
                    formatted.append(number.charAt(i));
                }
                // Text that is already formatted is left alone, so neither the text nor the cursor
                // moves.
                if (formatted.toString().equals(text)) return;
                // The cursor stays after the same number of characters as before.
                int cursor = Math.max(0, Math.min(getSelectionEnd(), text.length()));
                // Example: typing 5 at the end of "138 1234" gives "138 12345" with the cursor at
                // 9, so before is 8; the loop below then stops at 10, the end of "138 1234 5".
                int before = text.substring(0, cursor).replace(String.valueOf(SEPARATOR), "").length();
                mFormatting = true;
                s.replace(0, s.length(), formatted);
                mFormatting = false;
                int position = 0;
                // Stops at the end of the formatted text when cutting to maxLength left fewer
                // characters than before.
                for (int counted = 0; position < formatted.length() && counted < before; position++) {
                    if (formatted.charAt(position) != SEPARATOR) counted++;
                }
                setSelection(position);
            }
        });
    }

    public String getNumber() {
        return getText().toString().replace(String.valueOf(SEPARATOR), "");
    }
}
