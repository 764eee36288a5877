package app.ui;

/** Maps a corner size source to the one a shape uses. */
public interface CornerMapper {
	CornerValue wrapSource(CornerValue source);
}
