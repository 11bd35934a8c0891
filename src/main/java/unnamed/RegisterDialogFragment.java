/*
 * Shows a registration dialog that asks for an email address, acceptance of terms and answers to
 * select-type fields described in the "json_data" argument, then registers the user through the
 * application's InfoClient. onAttach must run first, because it sets the activity and client that
 * building the dialog and submitting both use. buildDialog inflates the layout, adds one spinner
 * per select field to consumerFields and shows the dialog; the positive handler is attached only
 * after show, so a failed check leaves the dialog open. submit checks its input, then saves and
 * registers on a background thread and reports the outcome in a toast on the UI thread.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class it is used to define a custom Dialog.
 */

public class RegisterDialogFragment extends DialogFragment {
    /**
     * Package-private so PositiveClickListener can read the typed address.
     */
    EditText emailInput;
    private InfoClient client;
    private Activity activity;
    private View dialogView;
    private AlertDialog dialog;

    /**
     * Filled by addConsumerFields with select fields only and read back by submit; other field
     * kinds never get an entry.
     */
    private ArrayList<ConsumerField> consumerFields = new ArrayList<>();

    private void addConsumerFields(View dialogView) {
        LinearLayout container = dialogView.findViewById(R.id.fields_container);
        JSONArray fields;
        try {
            // Expects consumer_fields entries with id, name, function and, for select, an options
            // object; saved answers from getUserPreferencesJson are looked up by the field id as a
            // string. A JSONException stops the loop, and fields added so far stay in place.
            JSONObject json = new JSONObject(getArguments().getString("json_data"));
            fields = json.getJSONArray("consumer_fields");
            JSONObject responseJson = new JSONObject(client.getUserPreferencesJson());
            for(int i=0; i<fields.length(); i++) {
                JSONObject fj = fields.getJSONObject(i);
                ConsumerField field = new ConsumerField();
                field.fieldId = fj.getInt("id");
                field.fieldName = fj.getString("name");
                field.fieldType = fj.getString("function");

                switch(field.fieldType) {
                    case "select":
                        field.loadOptions(fj.getJSONObject("options"));
                        field.fieldView = getActivity().getLayoutInflater().inflate(R.layout.register_dialog_field_select, null);
                        TextView label = field.fieldView.findViewById(R.id.field_title);
                        label.setText(field.fieldName);
                        Spinner selectInput = field.fieldView.findViewById(R.id.field_select);
                        // The adapter shows optionValues, while optionKeys holds the keys at the
                        // same positions, so a spinner position maps straight to a key.
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, field.optionValues);
                        selectInput.setAdapter(adapter);
                        container.addView(field.fieldView);
                        consumerFields.add(field);

                        int currentIndex = 0;
                        int selectedIndex = 0;
                        // Example: options {"s": "Small", "l": "Large"} loaded in that order, with
                        // a saved answer "l" for this field id, give selectedIndex 1, so Large is
                        // preselected.
                        for (String s : field.optionKeys) {
                            // When no key matches, the first option stays selected.
                            if(s.equals(responseJson.optString(String.valueOf(field.fieldId))))
                                selectedIndex = currentIndex;
                            currentIndex++;
                        }
                        selectInput.setSelection(selectedIndex);

                        break;
                    default:
                        break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean isValidEmail(String email)
    {
        boolean isValid = false;

        if(Patterns.EMAIL_ADDRESS.matcher(email).matches())
            isValid = true;

        return isValid;
    }

    public AlertDialog buildDialog(Bundle onSavedInstance)
    {
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.register_dialog, null);
        addConsumerFields(dialogView);
        emailInput = dialogView.findViewById(R.id.editText);

        emailInput.requestFocus();

        // Prefills a previously saved address; an empty stored value leaves the field blank.
        if(!client.getUserEmail().equals(""))
            emailInput.setText(client.getUserEmail());


        // Create custom dialog object
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Pass our custom layout
        builder.setView(dialogView);

        // Set the title
        builder.setTitle(R.string.geoinstore_register_dialog_title);
        builder.setMessage(R.string.geoinstore_register_dialog_desc);

        builder.setCancelable(true);

        // Save
        builder.setPositiveButton(getString(R.string.ok), null);

        // Cancel
        builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // onCancelled is reached only from this button, not from the back key or an
                // outside touch.
                onCancelled();
            }
        });

        dialog = builder.create();

        // Shows the dialog and wires its buttons
        setupDialog(dialog, dialogView);

        return dialog;
    }
    /**
     * Empty hook for subclasses, called after the Cancel button dismisses the dialog.
     */
    protected void onCancelled()
    {}

    protected void setupDialog(AlertDialog dialog, View dialogView)
    {
        // show must come first, because getButton returns null until the dialog has created its
        // buttons.
        dialog.show();
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new PositiveClickListener(this, dialog));

        TextView termsTextView = dialogView.findViewById(R.id.terms);
        // The two-argument fromHtml exists from API 24 (N); older devices use the single-argument
        // form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
            termsTextView.setText(Html.fromHtml(getString(R.string.geoinstore_register_dialog_checkbox), Html.FROM_HTML_MODE_LEGACY));
        } else {
            termsTextView.setText(Html.fromHtml(getString(R.string.geoinstore_register_dialog_checkbox)));
        }

        // Make terms link tappable
        termsTextView.setClickable(true);
        // Without LinkMovementMethod, the links in the HTML text are drawn but do not respond to
        // taps.
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());

    }

    public void submit(final String email)
    {
        // Checks run in order and stop at the first failure: the terms checkbox, then a non-empty
        // valid email, then each consumer field.
        if (!((CheckBox) this.dialogView.findViewById(R.id.checkbox)).isChecked()) {
            Toast.makeText(activity, R.string.geoinstore_register_dialog_error_terms, Toast.LENGTH_LONG).show();
        } else if(!email.isEmpty() && isValidEmail(email))
        {
            final HashMap<String, String> fieldValues = new HashMap<>(consumerFields.size());
            for (ConsumerField cf : consumerFields) {
                // Only select fields are in the list, and isValid returns true for them, so as the
                // code stands this loop never stops early.
                if(!cf.isValid()) {
                    Toast.makeText(activity, cf.getErrorMessage(), Toast.LENGTH_LONG).show();
                    return ;
                }
                // Keys are field ids as strings and values are option keys, for example {"7":
                // "l"}.
                fieldValues.put(String.valueOf(cf.fieldId), cf.getValue());
            }

            // The saveEmail and registerConsumer calls run off the UI thread; a failing saveEmail
            // is only printed, and registration still proceeds.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String msg;
                    try {
                        client.saveEmail(email);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    msg = client.registerConsumer(email, fieldValues);
                    // A null or empty result counts as success; any other text is shown as the
                    // error.
                    if(msg == null || msg.equals("")) {
                        // Toasts must be created on a looper thread, hence runOnUiThread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, R.string.geoinstore_register_dialog_success, Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }).start();
            // The dialog closes as soon as the thread starts; the outcome arrives later as a toast
            // through the activity reference held by the thread.
            dismiss();
        }else
        {
            // Reached for an empty email or one that does not match the pattern.
            Toast.makeText(activity, R.string.geoinstore_register_dialog_error_email, Toast.LENGTH_LONG).show();
        }
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // Throws ClassCastException unless the application object is an InfoClient.
        this.client = (InfoClient) activity.getApplication();
    }

    @Override
    public Dialog onCreateDialog(Bundle onSavedInstance)
    {
        return buildDialog(onSavedInstance);
    }

    /**
     * Inner, non-static class, so subclasses such as PositiveClickListener need an enclosing
     * fragment instance; its own onClick does nothing.
     */
    class DialogClickListener implements View.OnClickListener
    {
        private final Dialog dialog;

        public DialogClickListener(Dialog dialog)

        {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view)
        {

        }
    }

    class ConsumerField {
        String fieldName;
        /**
         * Defaults to the text type and id 0 until addConsumerFields fills the fields from JSON.
         */
        String fieldType = "text";
        int fieldId = 0;

        String[] optionValues;
        String[] optionKeys;

        View fieldView;

        /**
         * For select, returns the key at the spinner's selected position; every other type returns
         * an empty string.
         */
        String getValue() {
            String value = "";
            switch (fieldType) {
                case "select":
                    Spinner select = fieldView.findViewById(R.id.field_select);
                    value = optionKeys[select.getSelectedItemPosition()];
                    break;
                default:
                    break;
            }
            return value;
        }
        void loadOptions(JSONObject options) throws JSONException {
            Iterator<String> iter = options.keys();
            int index = 0;
            // Both arrays are sized from the option count and filled in one pass over the keys, so
            // values and keys stay index-aligned.
            optionValues = new String[options.length()];
            optionKeys = new String[options.length()];
            while(iter.hasNext()) {
                String k = iter.next();
                // The cast throws ClassCastException for a non-string option value, which the
                // JSONException catch in addConsumerFields does not handle.
                String value = (String) options.get(k);
                optionValues[index] = value;
                optionKeys[index] = k;
                index++;
            }
        }

        /**
         * Only select fields count as valid; any other type is rejected.
         */
        boolean isValid() {
            boolean valid = false;
            switch (fieldType) {
                case "select":
                    valid = true;
                    break;
                default:
                    break;
            }
            return valid;
        }

        String getErrorMessage() {
            return "";
        }
    }
}
