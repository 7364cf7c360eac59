/*
 * Lists recording files from the app's external "recordings" folder, sorted by a stored preference
 * and, for most sort types, placed under text labels that sit as plain strings in the same items
 * list. A FileLoadTask lists and sorts the files on a background thread, builds the mixed list,
 * and swaps it into items on the main thread. Each entry's row type is then decided by checking
 * whether it names an existing file. Recording rows show a name, a duration and a letter avatar,
 * or a check mark when selected. Durations come from a shared cache filled during sorting and by
 * per-row threads.
 */
package com.a4u.recorder.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.a4u.recorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import listener.ItemClickListener;
import listener.ItemLongClickListener;
import listener.LoadCallback;
import prefs.Prefs;
import util.AppUtils;

public class RecordingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public final List<String> items = new ArrayList<>();
	/**
	 * toggleSelection adds whatever entry it is given as long as it is in items, while selectAll
	 * adds only recordings.
	 */
	public final List<String> selectedPaths = new ArrayList<>();
	/**
	 * Marks the positions whose icon should play the grow animation on their next bind;
	 * bindRecording clears the flag once it starts the animation.
	 */
	public final SparseBooleanArray animatedPositions = new SparseBooleanArray();
	/**
	 * Durations cached per path. Filled both while sorting and while binding, so a path is read at
	 * most once in each of those places. Binding writes it from several worker threads at once.
	 */
	public final Map<String, Integer> durations = new ConcurrentHashMap<>();
	public final Context context;
	public final Handler handler;
	public final int[] avatarColors;
	public ItemClickListener clickListener;
	public ItemLongClickListener longClickListener;

	public RecordingListAdapter(@NonNull Context context) {
		this(context, null);
	}

	/**
	 * With a callback the load starts at once; with null the list stays empty until loadFiles is
	 * called.
	 */
	public RecordingListAdapter(@NonNull Context context, LoadCallback loadCallback) {
		this.context = context;
		handler = new Handler(context.getMainLooper());
		avatarColors = context.getResources()
				.getIntArray(R.array.avatar_colors);

		if (loadCallback != null) {
			loadFiles(loadCallback);
		}
	}

	public void setClickListener(ItemClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setLongClickListener(ItemLongClickListener longClickListener) {
		this.longClickListener = longClickListener;
	}

	private void updateDurationView(@NonNull RecordingViewHolder recordingViewHolder, int duration, String name) {
		setDurationText(recordingViewHolder.durationText, duration, name);
	}

	/**
	 * Runs on a worker thread; only the view update is posted to the main thread, and only while
	 * the holder still shows this path.
	 */
	private void loadDuration(@NonNull String path, @NonNull RecordingViewHolder holder, @NonNull String name) {
		int duration = AppUtils.getDuration(context, path);
		durations.put(path, duration);

		handler.post(() -> {
			if (path.equals(holder.durationText.getTag()))
				updateDurationView(holder, duration, name);
		});
	}

	// files are recordings, any other entry is a category label
	@Override
	public int getItemViewType(int position) {
		// The type is decided by asking the file system on every call, so an entry counts as a
		// recording only while its path exists as a regular file; no flag is stored.
		return new File(getItem(position)).isFile() ? 0 : 1;
	}

	public boolean isRecording(int position) {
		return getItemViewType(position) == 0;
	}

	public boolean isCategory(int position) {
		return getItemViewType(position) == 1;
	}

	public void toggleSelection(@NonNull String item) {
		// Entries not in items are ignored, because the position is needed both to flag the
		// animation and to refresh just that row.
		int position = positionOf(item);
		if (position < 0)
			return;

		if (!selectedPaths.contains(item)) {
			selectedPaths.add(item);
		} else {
			selectedPaths.remove(item);
		}
		// The flag is set either way, so the icon animates both when a row becomes selected and
		// when it is cleared.
		animatedPositions.put(position, true);

		notifyItemChanged(position);
	}

	public final void setDurationText(@NonNull TextView durationText, int duration, @NonNull String name) {
		String durationTime = AppUtils.formatDuration(duration);
		// Sort type 3 groups by extension, so the extension is left out here; the label above the
		// row already shows it.
		if (Prefs.getInt(Prefs.PrefFiles.KEY_SORT_BY, 0) == 3) {
			durationText.setText(durationTime);
		} else {
			durationText.setText(durationTime + " | " + name.substring(name.lastIndexOf(".") + 1));
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
		return viewType == 0 ?
				new RecordingViewHolder(LayoutInflater.from(context).inflate(R.layout.item_recording, viewGroup, false)) :
				new CategoryViewHolder(LayoutInflater.from(context).inflate(R.layout.item_category, viewGroup, false));
	}

	public final void bindCategory(@NonNull CategoryViewHolder categoryViewHolder, int position) {
		categoryViewHolder.label.setText(getItem(position));
		// Labels use 16 sp when grouping by date, where they are formatted dates, and 22 sp for
		// every other label kind.
		categoryViewHolder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, Prefs.getInt(Prefs.PrefFiles.KEY_SORT_BY, 0) == 0 ? 16 : 22);
	}

	public final void bindRecording(@NonNull RecordingViewHolder recordingViewHolder, int position) {
		String path = getItem(position);
		File file = new File(path);
		String name = file.getName();
		recordingViewHolder.nameText.setText(name.substring(0, name.lastIndexOf(".")));

		Integer duration = durations.get(path);
		// The tag is set before the thread starts, so loadDuration's posted check compares against
		// this bind's path, and a holder later reused for another path drops the stale result.
		recordingViewHolder.durationText.setTag(path);
		if (duration == null) {
			new Thread(() -> loadDuration(path, recordingViewHolder, name))
					.start();
		} else {
			setDurationText(recordingViewHolder.durationText, duration.intValue(), name);
		}

		// A selected row shows the check image in place of the letter avatar.
		if (selectedPaths.contains(path)) {
			recordingViewHolder.avatarBack.setVisibility(View.VISIBLE);
			recordingViewHolder.avatarFront.setVisibility(View.GONE);
		} else {
			recordingViewHolder.avatarBack.setVisibility(View.GONE);
			recordingViewHolder.avatarFront.setVisibility(View.VISIBLE);
			recordingViewHolder.avatarFront.setText(AppUtils.normalize(String.valueOf(name.charAt(0))));
			Drawable background = recordingViewHolder.avatarFront.getBackground();
			// The remainder of a non-negative lastModified is always a valid index into the color
			// array.
			background.setColorFilter(avatarColors[(int) (file.lastModified() % avatarColors.length)], PorterDuff.Mode.SRC_ATOP);
		}

		// SparseBooleanArray.get returns false for positions never flagged, so only toggled rows
		// animate.
		if (animatedPositions.get(position)) {
			recordingViewHolder.iconContainer.startAnimation(AnimationUtils.loadAnimation(context, R.anim.grow_from_middle));
			animatedPositions.put(position, false);
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		if (isRecording(position)) {
			bindRecording((RecordingViewHolder) holder, position);
		} else {
			bindCategory((CategoryViewHolder) holder, position);
		}
	}

	/**
	 * Type 0 gives the file's modified date, type 1 its uppercased, normalized first letter, and
	 * any other type its uppercased extension.
	 */
	public String groupLabel(@NonNull File file, int type) {
		switch (type) {
			case 0:
				long timestamp = file.lastModified();

				Calendar dateInstance = Calendar.getInstance();
				dateInstance.setTimeInMillis(timestamp);
				int year = dateInstance.get(Calendar.YEAR);
				int currentYear = Calendar.getInstance().get(Calendar.YEAR);
				// The year appears only for files from an earlier year; a file from the current
				// year shows just day and month.
				return DateUtils.formatDateTime(context, timestamp, year == currentYear ?
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR : DateUtils.FORMAT_SHOW_DATE);
			case 1:
				return AppUtils.normalize(String.valueOf(file.getName().charAt(0))).toUpperCase();
			default:
				// Takes the text after the last dot of the full path, e.g. "/x/memo.wav" gives
				// "WAV".
				return file.getPath().substring(file.getPath().lastIndexOf(".") + 1).toUpperCase();
		}
	}

	/**
	 * Uses the cached value when present; otherwise it reads the duration synchronously and does
	 * not store it, so a caller waits for that read.
	 */
	public int getDuration(@NonNull String path) {
		Integer duration = durations.get(path);
		if (duration == null) {
			duration = AppUtils.getDuration(context, path);
		}
		return duration;
	}

	public String getItem(int position) {
		return items.get(position);
	}

	public String[] getRecordingsArray() {
		return getRecordings().toArray(new String[0]);
	}

	@NonNull
	public List<String> getRecordings() {
		List<String> recordings = new ArrayList<>();
		// Keeps, in list order, only the entries that are files on disk, so every label is
		// dropped.
		for (int i = 0; i < getItemCount(); i++) {
			if (isRecording(i)) {
				recordings.add(getItem(i));
			}
		}
		return recordings;
	}

	public List<String> getSelectedPaths() {
		return selectedPaths;
	}

	public boolean isWithoutRecordings() {
		int itemCount = getItemCount();
		if (itemCount == 0)
			return true;

		for (int i = 0; i < itemCount; i++) {
			if (isRecording(i))
				return false;
		}

		return true;
	}

	/**
	 * Each call starts a new task with its own loaded list; the returned task can be cancelled,
	 * and doInBackground checks for that between steps.
	 */
	public AsyncTask loadFiles(LoadCallback callback) {
		return new FileLoadTask(callback).execute();
	}

	public int positionOf(String path) {
		return items.indexOf(path);
	}

	public void removeItem(String path) {
		int position = positionOf(path);
		if (position < 0)
			return;

		int previousPosition = position - 1;
		int nextPosition = position + 1;
		// Example: in [A, a1, B, b1], removing a1 at 1 finds label A above and label B below, so
		// both go as rows 0–1; removing b1 at 3 is the last entry with B above, so rows 2–3 go; in
		// [A, a1, a2], removing a1 keeps A.
		boolean hasOldLabel = false;
		if (nextPosition >= getItemCount()) { // last item: drop the label directly above it
			if (previousPosition >= 0 && isCategory(previousPosition)) {
				hasOldLabel = true;
			}
		} else { // drop the label above only if the next entry starts another category
			if (previousPosition >= 0 && isCategory(previousPosition)) {
				if (isCategory(nextPosition)) {
					hasOldLabel = true;
				}
			}
		}

		// The row is removed before its label: previousPosition is lower, so its index does not
		// shift, whereas removing the label first would move the row down to previousPosition.
		items.remove(position);
		if (hasOldLabel) {
			items.remove(previousPosition);
			notifyItemRangeRemoved(previousPosition, 2);
		} else {
			notifyItemRemoved(position);
		}
	}

	public void selectAll(boolean allItemsSelected) {
		for (int i = 0; i < getItemCount(); i++) {
			// A row is flagged exactly when its selected state will flip: it is selected and all
			// are being cleared, or it is unselected and all are being selected.
			animatedPositions.put(i, selectedPaths.contains(getItem(i)) && !allItemsSelected || !selectedPaths.contains(getItem(i)) && allItemsSelected);
		}

		// The selection is rebuilt from scratch, so after this call it holds only recordings and
		// never a label.
		selectedPaths.clear();
		if (allItemsSelected) {
			for (int i = 0; i < getItemCount(); i++) {
				if (isRecording(i)) {
					selectedPaths.add(getItem(i));
				}
			}
		}

		notifyDataSetChanged();
	}

	public class FileLoadTask extends AsyncTask<Void, Void, Void> {

		public final LoadCallback callback;

		public FileLoadTask(LoadCallback callback) {
			this.callback = callback;
		}

		/**
		 * Accepts regular files whose path ends in .mp3 or .wav in any letter case, so directories
		 * and other file types never reach the list.
		 */
		public boolean isAudioFile(@NonNull File file) {
			if (!file.isFile())
				return false;

			String path = file.getPath();
			return path.toLowerCase().endsWith(".mp3") || path.toLowerCase().endsWith(".wav");
		}

		/**
		 * In every grouping, a sort preference of 0 means ascending order (oldest, A to Z,
		 * shortest), as the sort dialog writes it, and any other value means descending.
		 * Durations read here are cached for the later binds.
		 */
		private int compareFiles(int groupType, @NonNull File left, @NonNull File right) {
			// Type 0 compares modified times and type 1 compares normalized names ignoring case;
			// each order key is read from preferences on every comparison.
			if (groupType == 0) {
				long leftLastModified = left.lastModified();
				long rightLastModified = right.lastModified();
				return Prefs.getInt(Prefs.PrefFiles.KEY_DATE_ORDER, 0) != 0 ?
						Long.compare(rightLastModified, leftLastModified) :
						Long.compare(leftLastModified, rightLastModified);
			} else if (groupType == 1) {
				String leftName = AppUtils.normalize(left.getName());
				String rightName = AppUtils.normalize(right.getName());
				return Prefs.getInt(Prefs.PrefFiles.KEY_NAME_ORDER, 0) != 0 ?
						rightName.compareToIgnoreCase(leftName) :
						leftName.compareToIgnoreCase(rightName);
			} else if (groupType == 2) {
				// A sort compares the same file many times, but the cache means each file's
				// duration is read at most once.
				Integer leftDuration = durations.get(left.getPath());
				if (leftDuration == null) {
					leftDuration = AppUtils.getDuration(context, left.getPath());
					durations.put(left.getPath(), leftDuration);
				}
				Integer rightDuration = durations.get(right.getPath());
				if (rightDuration == null) {
					rightDuration = AppUtils.getDuration(context, right.getPath());
					durations.put(right.getPath(), rightDuration);
				}
				return Prefs.getInt(Prefs.PrefFiles.KEY_DURATION_ORDER, 0) != 0 ?
						rightDuration.compareTo(leftDuration) :
						leftDuration.compareTo(rightDuration);
			} else {
				// Any group type other than 0–2 lands here and compares extensions, the text after
				// the last dot, ignoring case.
				String leftPath = left.getPath();
				String leftExtension = leftPath.substring(leftPath.lastIndexOf(".") + 1);
				String rightPath = right.getPath();
				String rightExtension = rightPath.substring(rightPath.lastIndexOf(".") + 1);
				return Prefs.getInt(Prefs.PrefFiles.KEY_TYPE_ORDER, 0) != 0 ?
						rightExtension.compareToIgnoreCase(leftExtension) :
						leftExtension.compareToIgnoreCase(rightExtension);
			}
		}

		/**
		 * Built off the main thread and swapped into items on it, so the shown list never
		 * changes under a layout.
		 */
		public final List<String> loaded = new ArrayList<>();

		@Override
		public Void doInBackground(Void... voids) {

			// The filter keeps only audio files, and listFiles returns null if the folder cannot
			// be listed, which the null check below turns into an empty list.
			File[] files = context.getExternalFilesDir("recordings").listFiles(this::isAudioFile);
			if (isCancelled())
				return null;

			if (files != null) {
				// The sort type is read once, so every comparison and every label in this load
				// uses the same setting.
				int groupType = Prefs.getInt(Prefs.PrefFiles.KEY_SORT_BY, 0);
				Arrays.sort(files, (left, right) -> compareFiles(groupType, left, right));
				for (File item : files) {
					if (isCancelled())
						return null;

					// grouping by duration shows no labels
					if (groupType == 0 || groupType == 1 || groupType == 3) {
						// Any type other than 0, 1 and 3 adds no label, though compareFiles sorts
						// types above 3 by extension.
						String label = groupLabel(item, groupType);
						// A label already in the list is not added again, so each distinct label
						// appears once, just before the first file that yields it; two files from
						// the same day give [date, file1, file2].
						if (!loaded.contains(label)) {
							loaded.add(label);
						}
					}
					loaded.add(item.getPath());
				}
			}
			return null;
		}

		@Override
		public void onPreExecute() {
			if (callback != null) {
				// Runs on the main thread before the background work starts.
				callback.onLoadStart();
			}
		}

		@Override
		public void onPostExecute(Void aVoid) {
			// The list is replaced and redrawn only after the whole load has finished.
			items.clear();
			items.addAll(loaded);
			if (callback != null) {
				// The callback runs after items already holds the new list but before the rows are
				// redrawn.
				callback.onLoadComplete();
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Declared static because label rows need nothing from the adapter.
	 */
	public static class CategoryViewHolder extends RecyclerView.ViewHolder {
		public TextView label;

		public CategoryViewHolder(@NonNull View itemView) {
			super(itemView);

			label = itemView.findViewById(R.id.item_category);
		}
	}

	public class RecordingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

		public View item;
		public FrameLayout iconContainer;
		public TextView avatarFront;
		public ImageView avatarBack;
		public ImageView moreIcon;
		public TextView nameText;
		public TextView durationText;

		public RecordingViewHolder(View itemView) {
			super(itemView);

			item = itemView.findViewById(R.id.item);
			iconContainer = itemView.findViewById(R.id.item_icon_container);
			avatarFront = itemView.findViewById(R.id.item_avatar_front);
			avatarBack = itemView.findViewById(R.id.item_avatar_back);
			moreIcon = itemView.findViewById(R.id.item_more_icon);
			nameText = itemView.findViewById(R.id.item_name);
			durationText = itemView.findViewById(R.id.item_duration);

			// The check image is set once here; binds only switch visibility between it and the
			// letter avatar.
			avatarBack.setBackgroundResource(R.drawable.circle_bg);
			avatarBack.setImageResource(R.drawable.ic_check);

			item.setOnClickListener(this);
			item.setOnLongClickListener(this);
			iconContainer.setOnClickListener(this);
			iconContainer.setOnLongClickListener(this);
			moreIcon.setOnClickListener(this);
			moreIcon.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// A row being removed has no position and is ignored.
			if (clickListener == null || getAdapterPosition() == RecyclerView.NO_POSITION)
				return;

			String path = getItem(getAdapterPosition());
			// Entries that are empty strings are skipped before any routing.
			if (TextUtils.isEmpty(path))
				return;

			// A tap on the icon container toggles selection through onItemSelectClick, the more
			// icon opens the menu, and anywhere else on the row gives a plain click.
			switch (view.getId()) {
				case R.id.item_icon_container:
					clickListener.onItemSelectClick(view, path);
					break;
				case R.id.item_more_icon:
					clickListener.onItemMenuClick(view, path);
					break;
				default:
					clickListener.onItemClick(view, path);
					break;
			}
		}

		@Override
		public boolean onLongClick(View view) {
			if (longClickListener == null || getAdapterPosition() == RecyclerView.NO_POSITION)
				return false;

			String path = getItem(getAdapterPosition());
			// An empty path returns false, so the long press is not consumed.
			return !TextUtils.isEmpty(path) && longClickListener.onItemLongClick(view, path);
		}
	}
}
