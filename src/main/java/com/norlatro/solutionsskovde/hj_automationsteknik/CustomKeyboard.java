/*
 * Provides an in-app numeric keypad in a PopupWindow at the top of the window, used instead of the
 * system soft keyboard for EditText fields registered through addField. Registering a field hooks
 * its focus and click events. Focusing it calls showKeyboard, which makes it the single active
 * field that every key edits. A repeat click or the Done key hides the popup. Each edit refreshes
 * a preview of the field's text and the sign key label, and on each show the digit, sign and
 * decimal keys are enabled or dimmed from the field's DigitsKeyListener characters. Header text,
 * Next navigation and Done handling go to a CustomKeyboardListener, which can call back into
 * updateHeaderText, updateEditText and setActiveField.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class CustomKeyboard {

    /**
     * Used to inflate the layout and to look up the input method and audio services. When it is an
     * Activity, it is also used to find the neutral focus view in hideKeyboard.
     */
    private Context context;
    /**
     * The field every key writes to. It is null until showKeyboard first runs, each key handler
     * does nothing while it is null, and hideKeyboard does not reset it.
     */
    private EditText currentActiveEditText;
    /**
     * Fields in registration order, handed as this same list to onTabClick. setActiveField ignores
     * fields not in this list, and adding a field twice stores it twice.
     */
    private List<EditText> keyboardFields = new ArrayList<>();

    /**
     * Created once in the constructor and reused for every show and hide, so all fields share one
     * popup and one set of key views.
     */
    private PopupWindow keyboardPopup;
    private View keyboardView;

    private TextView popupHeader;
    /**
     * Mirrors the active field's text and is refreshed after every key press by
     * updatePopupInputPreviewInternal.
     */
    private TextView popupInputPreview;

    /**
     * Host callbacks: header text, Next navigation and Done handling beyond hiding the popup come
     * from this listener.
     */
    public interface CustomKeyboardListener {
        // Specifik uppdatering av "Input Number" på huvudtexten i tangentbordet
        void onUpdateHeader(EditText editText);

        // Specifikt vid klick av tangenten "Next"
        void onTabClick(EditText currentActiveEditText, List<EditText> fields, View triggerView);

        // Specifikt vid klick av tangenten "Done"
        void onToggle(EditText activeField);
    }

    /**
     * May be null; then the header keeps its default text, Next does nothing and Done only hides
     * the popup.
     */
    private CustomKeyboardListener listener;

    public CustomKeyboard(Context context, CustomKeyboardListener listener) {
        this.context = context;
        this.listener = listener;
        // Must run in the constructor because addField and showKeyboard use keyboardPopup and
        // keyboardView without null checks.
        initKeyboardPopup();
    }

    /**
     * Returns a new listener on each call. The same toggle logic serves both registered fields and
     * the Done key.
     */
    private View.OnClickListener toggleCustomKeyboard()
    {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playClickSound(view); // ljud vid klick oavsett syn/dölj

                // Om redan visas -> meddela lyssnaren och dölj
                if (keyboardPopup != null && keyboardPopup.isShowing()) {
                    // onToggle runs before hideKeyboard, so the listener sees the active field
                    // with its final text while the popup is still showing.
                    if (listener != null && currentActiveEditText != null) {
                        listener.onToggle(currentActiveEditText); // samlas inuti själva Listener
                    }
                    hideKeyboard();
                } else {
                    // The clicked view is cast to EditText, so this branch expects the click to
                    // come from a field registered through addField.
                    showKeyboard(view, (EditText) view);
                }
            }
        };
    }

    private void initKeyboardPopup() {
        // Inflate tangentbordslayouten
        keyboardView = LayoutInflater.from(context).inflate(R.layout.custom_keyboard, null);

        keyboardPopup = new PopupWindow(
                keyboardView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Not focusable, so input focus stays in the activity window and on the active EditText
        // while keys are tapped.
        keyboardPopup.setFocusable(false);
        // With the transparent background set below, a touch outside dismisses the popup. That
        // path calls neither onToggle nor hideKeyboard, so the field keeps focus.
        keyboardPopup.setOutsideTouchable(true);
        keyboardPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Hämta in headervy till klassen
        popupHeader = keyboardView.findViewById(R.id.popupHeader);
        popupInputPreview = keyboardView.findViewById(R.id.popupInputPreview);

        // Key wiring looks up buttons inside keyboardView, so it can only run after inflation.
        setupCustomKeyboard();
    }

    private void setupCustomKeyboard() {
        int[] buttonIds = {
                R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9
        };

        // 1. Siffror
        View.OnClickListener digitListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Spela ljud när laboranten trycker på en tangent
                playClickSound(view);
                // All digit keys share this listener and append their own label, so each button's
                // text must be exactly its digit.
                Button b = (Button) view;
                if (currentActiveEditText != null) {
                    // append adds at the end of the text, e.g. "12" plus key 3 gives "123".
                    currentActiveEditText.append(b.getText());
                    updatePopupInputPreviewInternal();
                }
            }
        };

        // A missing ID in the layout would make findViewById return null and the next line throw,
        // so the layout must contain all ten digit buttons.
        for (int id : buttonIds) {
            Button b = keyboardView.findViewById(id);
            b.setOnClickListener(digitListener);
        }

        // 2. Delete / Clear
        Button buttonBack = keyboardView.findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound(v);
                if (currentActiveEditText != null) {
                    String text = currentActiveEditText.getText().toString();
                    // Removes the last character, e.g. "-1.5" becomes "-1." and then "-1". An
                    // empty field is left as is, but the preview still refreshes.
                    if (!text.isEmpty()) {
                        currentActiveEditText.setText(text.substring(0, text.length() - 1));
                    }
                    updatePopupInputPreviewInternal();
                }
            }
        });

        Button buttonClear = keyboardView.findViewById(R.id.buttonClear);
        buttonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound(v);
                if (currentActiveEditText != null) {
                    currentActiveEditText.setText("");
                    updatePopupInputPreviewInternal();
                }
            }
        });

        // 3. Decimal
        Button buttonDecimal = keyboardView.findViewById(R.id.buttonDecimal);
        buttonDecimal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound(v);
                if (currentActiveEditText != null) {
                    String current = currentActiveEditText.getText().toString();
                    // Allows at most one decimal point per field: "" becomes "0.", "12" becomes
                    // "12.", and "1.5" is left unchanged.
                    if (!current.contains(".")) {
                        if (current.isEmpty()) {
                            currentActiveEditText.setText("0.");
                        } else {
                            currentActiveEditText.append(".");
                        }

                        // Uppdatera markören in i editText
                        int len = currentActiveEditText.getText().length();
                        // Moves the cursor to the end after the change, so the caret sits after
                        // the new point.
                        currentActiveEditText.setSelection(len);
                    }
                    updatePopupInputPreviewInternal();
                }
            }
        });

        // 4. Tecken
        Button buttonSign = keyboardView.findViewById(R.id.buttonSign);
        buttonSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound(v);
                if (currentActiveEditText != null) {
                    String current = currentActiveEditText.getText().toString();

                    // Toggles a leading minus: "5" becomes "-5", "-5" becomes "5", and "" becomes
                    // "-". The preview update also sets the key label from the active field's text.
                    if (current.startsWith("-")) {
                        // Ta bort - tecknet
                        current = current.substring(1);
                        buttonSign.setText("-");
                    } else {
                        // Lägg till - tecknet
                        current = "-" + current;
                        buttonSign.setText("+"); // Byt tecken på knappen
                    }

                    // Uppdatera editText
                    currentActiveEditText.setText(current);

                    // Uppdatera markören in i editText
                    int len = currentActiveEditText.getText().length();
                    // Puts the cursor at the end, e.g. after "5" becomes "-5" the caret sits after
                    // the 5.
                    currentActiveEditText.setSelection(len);

                    // Uppdatera förhandsvisningen
                    updatePopupInputPreviewInternal();
                }
            }
        });

        // 5. Tab
        Button buttonTab = keyboardView.findViewById(R.id.buttonTab);
        buttonTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playClickSound(view);
                if (currentActiveEditText != null) {
                    // The listener may switch the active field, for instance through
                    // setActiveField, so the header and preview below are refreshed for whichever
                    // field is active afterwards.
                    updateTabInternal(view);
                    updatePopupHeaderInternal();
                    updatePopupInputPreviewInternal();
                }
            }
        });

        // 6. Done
        Button buttonDone = keyboardView.findViewById(R.id.buttonDone);
        // Done behaves like a second click on the active field: it notifies onToggle and hides the
        // popup.
        buttonDone.setOnClickListener(toggleCustomKeyboard());    // återanvänder lyssnaren
    }

    /**
     * isTemperature is unboxed in the check below, so it must not be null.
     */
    public void addField(EditText field, Boolean isTemperature) {
        keyboardFields.add(field);

        // Sätt inputfilter om det är temperaturfält
        if (isTemperature) {
            // setFilters replaces any filters already on the field with this single
            // TemperatureInputFilter.
            field.setFilters(new InputFilter[]{ new TemperatureInputFilter() });
        }

        //  Inaktivera standardtangentbordet
        field.setShowSoftInputOnFocus(false);

        //  När fältet får fokus: visa CustomKeyboard
        field.setOnFocusChangeListener(keyboardFocusListener);

        //  Öppna CustomKeyboard vid klick
        field.setOnClickListener(toggleCustomKeyboard());
    }

    // Visar tangentbordet när ett registrerat fält får fokus
    private View.OnFocusChangeListener keyboardFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only gaining focus shows the popup; losing focus does not hide it.
            if (hasFocus && v instanceof EditText) {
                showKeyboard(v, (EditText) v);
            }
        }
    };

    public void showKeyboard(View anchorView, EditText target) {
        // Switching fields only retargets the keys; if the popup is already showing, it stays
        // where it is.
        currentActiveEditText = target;

        //  Uppdatera header direkt
        updatePopupHeaderInternal();
        updatePopupInputPreviewInternal();

        //  Begränsa tillåtna knappar baserat på fältets filter/listener
        updateAllowedKeys();

        //  Dölj standardtangentbord correkt
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the anchor's window token, so the anchor must be attached to a window for the
            // system keyboard to be hidden.
            imm.hideSoftInputFromWindow(anchorView.getWindowToken(), 0);
        }

        //  Visa popup överst i fönstret
        if (!keyboardPopup.isShowing()) {
            // The isShowing guard means that moving to another field, by focus or by Next, does
            // not reopen the popup. Gravity.TOP with zero offsets places it at the top of the
            // anchor's window.
            keyboardPopup.showAtLocation(anchorView, Gravity.TOP, 0, 0);
        }
    }

    public void hideKeyboard() {
        if (keyboardPopup != null && keyboardPopup.isShowing()) {
            keyboardPopup.dismiss();
        }

        if (currentActiveEditText != null) {
            // Kept in a local so the delayed runnable below still refers to this field even if
            // currentActiveEditText changes within the 100 ms.
            View anchor = currentActiveEditText;

            // 1. Dölj standardtangentbordet (försök igen om det behövs)
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
            }

            // 2. Ta bort fokus från EditText
            anchor.clearFocus();

            // 3. Flytta fokus till en "neutral" vy om möjligt
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                // Only a layout containing R.id.new_session_parent has this view. In other
                // activities the lookup returns null, and focus is left wherever clearFocus moved
                // it.
                View neutral = activity.findViewById(R.id.new_session_parent);
                if (neutral != null) {
                    neutral.requestFocus();
                }
            }

            // 4. Gör en extra säkerhetskoll efter en kort fördröjning
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // The window token is checked again because the field may have been detached
                // during the delay.
                if (imm != null && anchor.getWindowToken() != null) {
                    imm.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
                }
            }, 100); // 100 ms
        }
    }

    /**
     * Reflects the popup itself, so after an outside-touch dismissal this returns false.
     */
    public boolean isShowing() {
        return keyboardPopup != null && keyboardPopup.isShowing();
    }


    // ===== LISTENERS =====

    private void updatePopupHeaderInternal() {
        // uppdatera headers (input number till höger om tab/done)
        if (currentActiveEditText != null && popupHeader != null) {
            // Set first, so a listener that does not call updateHeaderText leaves this default
            // rather than the previous field's header.
            popupHeader.setText("input number");    // default text om den inte hämtar listener indata
            if (listener != null) {
                // The listener can replace the default for this field through updateHeaderText.
                listener.onUpdateHeader(currentActiveEditText); // lyssnare för det specifika fältet
            }
            updatePopupInputPreviewInternal();
        }
    }

    // Sätter rubriktexten i tangentbordet
    public void updateHeaderText(String newText) {
        // Lets the listener set a per-field header from onUpdateHeader. The text stays until the
        // next header update.
        popupHeader.setText(newText);
    }

    // Sätter texten i det aktiva fältet
    public void updateEditText(String newText) {
        // Does nothing before any field has been shown. Only the field changes here, and the
        // preview follows on the next key press or show.
        if (currentActiveEditText != null) {
            currentActiveEditText.setText(newText);
            currentActiveEditText.setSelection(currentActiveEditText.getText().length()); // Cursor at end
        }
    }

    public void setActiveField(EditText targetEditText, View anchorView) {
        // Fields not registered through addField are ignored, so navigation through this method
        // stays within keyboardFields.
        if (keyboardFields.contains(targetEditText)) {
            showKeyboard(anchorView, targetEditText);
        }
    }

    // Uppdatera ev. headerns display av skickad text i det specifika inmatningsfältet
    private void updatePopupInputPreviewInternal() {
        if (currentActiveEditText == null || popupInputPreview == null) return; // undanta fel

        String inputText = currentActiveEditText.getText().toString();
        // The sign key shows the action it would perform: "-3" shows "+" and "3" shows "-".
        popupInputPreview.setText(inputText);
        ((Button) keyboardView.findViewById(R.id.buttonSign)).setText(inputText.startsWith("-") ? "+" : "-");
    }

    // Vidarebefordra klick på "Next" till lyssnaren
    private void updateTabInternal(View v) {
        if (currentActiveEditText != null && listener != null) {
            // keyboardFields is passed as the same list, so changes the listener makes to it
            // change the registered fields.
            listener.onTabClick(currentActiveEditText,  keyboardFields, v);
        }
    }

    // ======== SOUND HANTERING ========
    private void playClickSound(View v) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            float maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
            float currentVolume = audio.getStreamVolume(AudioManager.STREAM_SYSTEM);
            // Click volume is the system stream level as a fraction, e.g. level 7 of 15 gives
            // about 0.47.
            float volume = currentVolume / maxVolume;
            // Spela systemets klickljud
            audio.playSoundEffect(AudioManager.FX_KEY_CLICK, volume);
        }
    }

    // ===== Dynamisk hantering av ev. begränsning i inmatningen ================
    private void updateAllowedKeys() {
        // Default: allt tillåtet
        char[] allowedChars = null;

        // Försök hämta tillåtna tecken via reflection
        if (currentActiveEditText != null && currentActiveEditText.getKeyListener() instanceof DigitsKeyListener) {
            // getAcceptedChars is protected on DigitsKeyListener, so it is looked up by reflection
            // and made accessible before the call.
            try {
                Method m = DigitsKeyListener.class.getDeclaredMethod("getAcceptedChars");
                m.setAccessible(true);
                allowedChars = (char[]) m.invoke(currentActiveEditText.getKeyListener());
            } catch (Exception e) {
                // On any failure allowedChars stays null, and the code below enables every key.
                e.printStackTrace();
            }
        }

        // Om inget setup finns → allt tillåtet
        boolean all = (allowedChars == null || allowedChars.length == 0);

        // Gör om char[] till String för enkel kontroll
        String allowed = (allowedChars != null) ? new String(allowedChars) : "";

        // Gå igenom alla siffror
        setKeyAllowed(R.id.button0, all || allowed.contains("0"));
        setKeyAllowed(R.id.button1, all || allowed.contains("1"));
        setKeyAllowed(R.id.button2, all || allowed.contains("2"));
        setKeyAllowed(R.id.button3, all || allowed.contains("3"));
        setKeyAllowed(R.id.button4, all || allowed.contains("4"));
        setKeyAllowed(R.id.button5, all || allowed.contains("5"));
        setKeyAllowed(R.id.button6, all || allowed.contains("6"));
        setKeyAllowed(R.id.button7, all || allowed.contains("7"));
        setKeyAllowed(R.id.button8, all || allowed.contains("8"));
        setKeyAllowed(R.id.button9, all || allowed.contains("9"));

        // Minus och decimal
        setKeyAllowed(R.id.buttonSign, all || allowed.contains("-"));
        setKeyAllowed(R.id.buttonDecimal, all || allowed.contains("."));
    }

    /**
     * Disallowed keys stay visible but are disabled and drawn at half opacity, so the layout does
     * not shift. allowed is unboxed, so it must not be null.
     */
    private void setKeyAllowed(int buttonId, Boolean allowed) {
        Button b = keyboardView.findViewById(buttonId);
        if (b != null) {
            // Visibility is forced on each call, so every key found is shown whatever its earlier
            // visibility.
            b.setVisibility(View.VISIBLE);

            if (allowed) {
                b.setEnabled(true);
                b.setAlpha(1.0f);
            } else {
                b.setEnabled(false);
                b.setAlpha(0.5f);
            }
        }
    }

}
