package app.ui;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView adapter whose rows are ItemHolders. */
public abstract class RecyclerAdapter extends RecyclerView.Adapter<ItemHolder> {
}
