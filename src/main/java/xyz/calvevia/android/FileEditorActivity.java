package xyz.calvevia.android;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.kunpo88.baba2.say.R;

import app.ui.handlers.FileEditorDialogListener;
import app.ui.handlers.LocalizedActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Edits the text file of the file Uri it is opened on (the game's pnach file). Save writes it back
 * and finishes with RESULT_OK; leaving with changes asks first.
 */
public class FileEditorActivity extends LocalizedActivity {
    public File file;
    public EditText editText;
    public String originalText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_editor);

        file = new File(getIntent().getData().getPath());
        setTitle(file.getName());

        // A file that does not exist yet is edited as empty and created on save.
        try {
            originalText = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            originalText = "";
        }

        editText = findViewById(R.id.editor_text);
        editText.setText(originalText);
        findViewById(R.id.editor_save).setOnClickListener(view -> save());
    }

    public void save() {
        try {
            Files.write(file.toPath(), editText.getText().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.file_editor_save_failed, e.getMessage()), Toast.LENGTH_LONG).show();
            return;
        }

        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (editText.getText().toString().equals(originalText)) {
            super.onBackPressed();
            return;
        }

        new AlertDialog.Builder(this)
                .setMessage(R.string.file_editor_save_changes)
                .setPositiveButton(R.string.file_editor_save, new FileEditorDialogListener(this, 0))
                .setNegativeButton(R.string.file_editor_discard, new FileEditorDialogListener(this, 1))
                .create()
                .show();
    }
}
