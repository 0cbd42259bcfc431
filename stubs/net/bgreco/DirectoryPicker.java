// Replacement for the outside folder picker that the settings screen opens. It starts in the
// File extra "startDir", lists the subfolders of the current folder, goes into one or back up
// (not above the start folder), and returns the current folder as the String extra "chosenDir".
package net.bgreco;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DirectoryPicker extends Activity
{
	private static final String UP = "..";

	private File mStart;
	private File mDir;
	private Button mChoose;
	private ListView mList;
	private final List<String> mEntries = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mStart = (File) getIntent().getSerializableExtra("startDir");
		mChoose = new Button(this);
		mChoose.setOnClickListener(v -> {
			setResult(RESULT_OK, new Intent().putExtra("chosenDir", mDir.getAbsolutePath()));
			finish();
		});
		mList = new ListView(this);
		mList.setOnItemClickListener((parent, view, position, id) -> {
			String name = mEntries.get(position);
			show(name.equals(UP) ? mDir.getParentFile() : new File(mDir, name));
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(mChoose);
		layout.addView(mList);
		setContentView(layout);
		show(mStart);
	}

	private void show(File dir)
	{
		mDir = dir;
		mChoose.setText("Choose " + dir.getAbsolutePath());
		mEntries.clear();
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				if (f.isDirectory() && !f.isHidden())
					mEntries.add(f.getName());
		Collections.sort(mEntries);
		if (!dir.equals(mStart))
			mEntries.add(0, UP);
		mList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mEntries));
	}
}
