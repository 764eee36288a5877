package app.ui;

public class PagerHolder {
}
