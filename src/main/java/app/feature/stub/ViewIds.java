package app.feature.stub;

/**
 * Compile-time constants are inlined by callers, so changing them needs recompiling callers.
 */
public final class ViewIds {
	public static final int
			ic_pro_banner_bg = 2131230998,
			ic_pro_banner_icon = 2131230999,
			ic_pro_banner_close = 2131231000,
			banner_text = 2131231005;
}
