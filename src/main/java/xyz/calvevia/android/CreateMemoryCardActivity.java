package xyz.calvevia.android;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.appcompat.app.ActionBar;

import com.kunpo88.baba2.say.R;

import app.ui.handlers.ButtonClickListener;
import app.ui.handlers.LocalizedActivity;
import app.ui.handlers.MemoryCardTypeListener;

/**
 * Creates a memory card from a name and a chosen size or the folder type. The memory card page
 * starts it with request code 1; it finishes with RESULT_OK once the card exists.
 */
public class CreateMemoryCardActivity extends LocalizedActivity {
    public Binding binding;
    public RadioButton[] radioButtons;
    public Button createButton;
    // -1 until an option is checked; MemoryCardTypeListener sets both.
    public int cardType = -1;
    public int fileType = -1;

    /**
     * The views of activity_create_memory_card that the listeners read.
     */
    public static class Binding {
        public final View nameInput;
        public final View firstSizeOption;
        public final View secondSizeOption;
        public final View thirdSizeOption;
        public final View fourthSizeOption;
        public final View otherTypeOption;

        public Binding(View root) {
            nameInput = root.findViewById(R.id.name_input);
            firstSizeOption = root.findViewById(R.id.first_size_option);
            secondSizeOption = root.findViewById(R.id.second_size_option);
            thirdSizeOption = root.findViewById(R.id.third_size_option);
            fourthSizeOption = root.findViewById(R.id.fourth_size_option);
            otherTypeOption = root.findViewById(R.id.other_type_option);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_memory_card);
        binding = new Binding(findViewById(android.R.id.content));
        radioButtons = new RadioButton[] {
                (RadioButton) binding.firstSizeOption, (RadioButton) binding.secondSizeOption,
                (RadioButton) binding.thirdSizeOption, (RadioButton) binding.fourthSizeOption,
                (RadioButton) binding.otherTypeOption };
        MemoryCardTypeListener typeListener = new MemoryCardTypeListener(this);
        for (RadioButton radioButton : radioButtons)
            radioButton.setOnCheckedChangeListener(typeListener);

        createButton = findViewById(R.id.create);
        createButton.setOnClickListener(new ButtonClickListener(this));
        updateState();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The create button is enabled once a size or type is checked.
     */
    public final void updateState() {
        createButton.setEnabled(cardType >= 0 && fileType >= 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action bar's up arrow behaves like back.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
