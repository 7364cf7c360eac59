/*
 * Shows a list of recording paths as rows. The row at the current position swaps its letter avatar
 * for a play indicator that reflects whether playback is running. Each bind fills in the name and
 * duration text. A duration missing from the cache is read on a new thread for that row, stored,
 * and posted back through the main-thread handler, where it is applied only if the row's tag still
 * holds the same path. Taps are routed to the listeners by which child view was hit, and changing
 * the items, current position or playing flag rebinds every row.
 */
package com.a4u.recorder.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.a4u.recorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import listener.ItemClickListener;
import listener.ItemLongClickListener;
import util.AppUtils;

public class PlayingListAdapter extends RecyclerView.Adapter<PlayingListAdapter.PlayingViewHolder> {

	/**
	 * The adapter keeps its own list: the constructor and setItems copy the caller's elements into
	 * it rather than holding the caller's list.
	 */
	public final List<String> items = new ArrayList<>();
	/**
	 * Cached durations, keyed by File rather than by path string. Binding writes it from several
	 * worker threads at once.
	 */
	public final Map<File, Integer> durations = new ConcurrentHashMap<>();
	public final Context context;
	public final Handler handler;
	public final int[] avatarColors;
	public ItemClickListener clickListener;
	public ItemLongClickListener longClickListener;
	/**
	 * Index into items of the row that shows the play indicator instead of the avatar; a value
	 * that matches no row leaves every row showing its avatar.
	 */
	public int currentPosition;
	public boolean playing;

	public PlayingListAdapter(@NonNull Context context, List<String> items, int currentPosition) {
		this.context = context;
		// Bound to the context's main looper, so duration results read on worker threads are
		// applied to views on the UI thread.
		handler = new Handler(context.getMainLooper());
		this.items.addAll(items);
		this.currentPosition = currentPosition;
		avatarColors = context.getResources()
				.getIntArray(R.array.avatar_colors);
	}

	public void setClickListener(ItemClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setLongClickListener(ItemLongClickListener longClickListener) {
		this.longClickListener = longClickListener;
	}

	public void setItems(List<String> items) {
		this.items.clear();
		this.items.addAll(items);

		notifyDataSetChanged();
	}

	public void setCurrentPosition(int position) {
		currentPosition = position;

		notifyDataSetChanged();
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;

		notifyDataSetChanged();
	}

	public static void updateDuration(@NonNull PlayingViewHolder holder, int duration, String name) {
		// The text is the formatted duration, a bar, and whatever follows the last dot of the
		// name, so "memo.mp3" ends in "| mp3"; with no dot, lastIndexOf gives -1 and the whole
		// name is used.
		holder.durationText.setText(AppUtils.formatDuration(duration) + " | " + name.substring(name.lastIndexOf(".") + 1));
	}

	/**
	 * Runs on a worker thread; the text update is posted to the main thread, and made only while the
	 * holder still shows this path.
	 */
	private void loadDuration(@NonNull String path, @NonNull File file, @NonNull PlayingViewHolder holder, @NonNull String name) {
		// This blocking read happens off the main thread, and the result is cached before posting
		// so later binds of this file take the cached branch and start no thread.
		int duration = AppUtils.getDuration(context, path);
		durations.put(file, duration);

		handler.post(() -> {
			// While this thread ran, the holder may have been rebound to another path; the tag
			// written in onBindViewHolder lets a stale result be dropped.
			if (path.equals(holder.durationText.getTag()))
				updateDuration(holder, duration, name);
		});
	}

	@NonNull
	@Override
	public PlayingViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
		return new PlayingViewHolder(LayoutInflater.from(context).inflate(R.layout.item_playing, viewGroup, false));
	}

	public String getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(@NonNull PlayingViewHolder playingViewHolder, int position) {
		String path = getItem(position);
		File file = new File(path);
		String name = file.getName();
		playingViewHolder.nameText.setText(name.substring(0, name.lastIndexOf(".")));
		Integer duration = durations.get(file);
		// The tag is set before the thread starts, so the worker's posted check always compares
		// against the path of this bind.
		playingViewHolder.durationText.setTag(path);
		if (duration == null) {
			new Thread(() -> loadDuration(path, file, playingViewHolder, name))
					.start();
		} else {
			playingViewHolder.durationText.setText(AppUtils.formatDuration(duration.intValue()) + " | " + name.substring(name.lastIndexOf(".") + 1));
		}

		// Only one row can match currentPosition; every other row takes the avatar branch and
		// hides the play indicator.
		if (currentPosition == position) {
			playingViewHolder.avatarFront.setVisibility(View.GONE);
			playingViewHolder.playNow.setVisibility(View.VISIBLE);
			playingViewHolder.playNow.setPlaying(playing);
		} else {
			playingViewHolder.playNow.setVisibility(View.GONE);
			playingViewHolder.avatarFront.setVisibility(View.VISIBLE);
			playingViewHolder.avatarFront.setText(AppUtils.normalize(String.valueOf(name.charAt(0))));
			Drawable background = playingViewHolder.avatarFront.getBackground();
			// lastModified is never negative, so the remainder is a valid index; with 8 colors a
			// value of 1005 picks index 5, and a missing file reports 0 and gets the first color.
			background.setColorFilter(avatarColors[(int) (file.lastModified() % avatarColors.length)], PorterDuff.Mode.SRC_ATOP);
		}
	}

	/**
	 * Declared as an inner class so its handlers can reach the adapter's listeners and getItem.
	 */
	public class PlayingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

		public View item;
		public FrameLayout iconContainer;
		public TextView avatarFront;
		public MusicPlayNow playNow;
		public ImageView moreIcon;
		public TextView nameText;
		public TextView durationText;

		public PlayingViewHolder(@NonNull View itemView) {
			super(itemView);
			item = itemView.findViewById(R.id.item);
			iconContainer = itemView.findViewById(R.id.item_icon_container);
			avatarFront = itemView.findViewById(R.id.item_avatar_front);
			playNow = itemView.findViewById(R.id.music_play_now);
			moreIcon = itemView.findViewById(R.id.item_more_icon);
			nameText = itemView.findViewById(R.id.item_name);
			durationText = itemView.findViewById(R.id.item_duration);

			// The row, the icon container and the more icon all share this holder as their click
			// and long-click handler, and onClick tells them apart by view id.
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
			if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
				// A tap on the icon container means play, a tap on the more icon means menu, and
				// any other view, the row itself, gives a plain item click.
				switch (view.getId()) {
					case R.id.item_icon_container:
						clickListener.onItemPlayClick(view, getItem(getAdapterPosition()));
						break;
					case R.id.item_more_icon:
						clickListener.onItemMenuClick(view, getItem(getAdapterPosition()));
						break;
					default:
						clickListener.onItemClick(view, getItem(getAdapterPosition()));
						break;
				}
			}
		}

		@Override
		public boolean onLongClick(View view) {
			// Returns false, leaving the event unconsumed, when no listener is set or the row has
			// no position; otherwise the listener's answer decides.
			return longClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION
					&& longClickListener.onItemLongClick(view, getItem(getAdapterPosition()));
		}
	}
}
