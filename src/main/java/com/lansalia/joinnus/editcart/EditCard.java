/*
 * Formats a card-number field as the user types and classifies its digits. Every constructor calls
 * addMagic, which sets the icon once and installs a watcher. In that watcher, onTextChanged
 * inserts grouping spaces using the type from the previous change, and afterTextChanged calls
 * changeIcon to reclassify, set the end icon and update type.
 */
package com.lansalia.joinnus.editcart;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.lansalia.joinnus.R;

public class EditCard extends EditText {

    /**
     * Holds one of the type strings set by changeIcon. It starts as UNKNOWN, and onTextChanged
     * reads it to pick the spacing pattern.
     */
    String type = "UNKNOWN";

    public EditCard(Context context) {
        super(context);
        addMagic();
    }

    public EditCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        addMagic();
    }

    public EditCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addMagic();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EditCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        addMagic();
    }

    private void addMagic(){
        changeIcon();

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is 1 only when a single character is inserted, so deletions and
                // multi-character pastes add no spaces.
                if(count == 1){
                    if(type.equals("UNKNOWN") || type.equals("Visa") || type.equals("Discover") || type.equals("JCB")){
                        // start is the index of the new character. The 4th digit lands at index 3
                        // and gets a space, so these types read as groups of 4-4-4-4, with spaces
                        // after indexes 3, 8 and 13.
                        if((start == 3 || start == 8 || start == 13) && !s.toString().endsWith(" ")){
                            append(" ");
                        }
                    }else if(type.equals("American_Express") || type.equals("Diners_Club")){
                        // Spaces after indexes 3 and 10 give groups of 4, 6 and 5 digits.
                        if((start == 3 || start == 10) && !s.toString().endsWith(" ")){
                            append(" ");
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                changeIcon();
            }
        });
    }

    private void changeIcon(){
        // Spaces are stripped first. String.matches must fit the whole digit string, so the first
        // branch that fits wins, and any number starting with 4 takes the first branch.
        String number = getText().toString().replace(" ","").trim();
        if(number.startsWith("4") ||
                number.matches("4[0-9]{12}(?:[0-9]{3})?")){//Visa
            setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.vi,0);
            type = "Visa";
        }else if(number.matches("^(?:5[1-5])") ||
                number.matches("^(?:222[1-9]|22[3-9][0-9]|2[3-6][0-9]{2}|27[01][0-9]|2720)") ||
                number.matches("^(?:5[1-5][0-9]{2}|222[1-9]|22[3-9][0-9]|2[3-6][0-9]{2}|27[01][0-9]|2720)[0-9]{12}$")){//Mastercard
            setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.mc,0);
            type = "MasterCard";
        }else if(number.matches("^3[47][0-9]{0,13}")){//American Express
            setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.am,0);
            type = "American_Express";
        }else if(number.matches("^6(?:011|5)") ||
                number.matches("^6(?:011|5[0-9]{1,2})[0-9]{0,12}")){//Discover
            setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ds,0);
            type = "Discover";
        }else if(number.matches("^2131|1800") ||
                number.matches("^(?:2131|1800|35\\d{0,3})\\d{0,11}$")){//JCB
            setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.jcb,0);
            type = "JCB";
        }else if(number.matches("^30[0-5]") ||
                number.matches("^3(?:0[0-5]|[68][0-9])[0-9]{11}$")){//Diners Club
            setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.dc,0);
            type = "Diners_Club";
        }else{
            // No match, including an empty field, restores the generic icon and UNKNOWN.
            setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.card,0);
            type = "UNKNOWN";
        }
    }

    public String getCardNumber(){
        return getText().toString().replace(" ","").trim();
    }

    public String getCardType(){
        return type;
    }
}
