/*
 * Tile that shows a number's icon and uppercased name, and in favorite mode also its provider name
 * and a favorite marker. configure stores the favorite flag and fills the child views. Both
 * configure and setSelected go through refreshTint, which uses the highlighted background and
 * white tint when the tile is selected or a favorite. onMeasure derives the height from the width
 * spec, making the tile square, plus extra room in favorite mode.
 */
package vmh.fragment.numbers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import vmh.models.VMHNumber;

public class NumberView extends LinearLayout
{
	private boolean favorite;
	private int titleHeight;
	/**
	 * One static instance is shared by every tile. Zero width with weight 1 makes tiles in a
	 * TableRow split the width evenly.
	 */
	private static final TableRow.LayoutParams params = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
	
	public NumberView(Context context)
	{
		super(context);
		// 20dp converted to pixels; for example, at density 2 this is 40px.
		titleHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
	}
	
	public NumberView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		titleHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
	}
	
	public NumberView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		titleHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Each measure reapplies the shared params. Adding pixels to the width spec keeps its mode
		// and grows its size: EXACTLY 300 with titleHeight 40 in favorite mode gives EXACTLY 360.
		setLayoutParams(params);
		// The height is derived from the width spec
		super.onMeasure(widthMeasureSpec, widthMeasureSpec + (favorite ? (titleHeight + 20) : 0));
	}
	
	public void configure(VMHNumber n, boolean favorite)
	{
		this.favorite = favorite;
		
		// With no icon, the tile falls back to the notif drawable. Names of up to 10 characters
		// get a text size of 10sp, longer ones 8sp.
		Drawable icon = n.getIcon();
		
		if (icon != null)
			((ImageView) findViewById(R.id.logo)).setImageDrawable(icon);
		else
			((ImageView) findViewById(R.id.logo)).setImageResource(R.drawable.notif);
			
		((TextView) findViewById(R.id.serviceName)).setText(n.getSkill().toUpperCase());
		((TextView) findViewById(R.id.serviceName)).setTextSize(n.getSkill().length() <= 10 ? 10 : 8);
		
		findViewById(R.id.providerName).setVisibility(favorite ? View.VISIBLE : View.GONE);
		findViewById(R.id.favorite).setVisibility(favorite ? View.VISIBLE : View.GONE);
		
		// Any exception while reading the provider name is swallowed, and the text stays as it
		// was.
		if (favorite)
		{
			try
			{
				((TextView) findViewById(R.id.providerName)).setText(n.getProvider().getName());
			}
			catch (Exception e)
			{
			}
		}
		
		// Clears the selection, which also reapplies the tint for the new favorite flag.
		setSelected(false);
	}
	
	@Override
	public void setSelected(boolean selected)
	{
		super.setSelected(selected);
		refreshTint();
	}
	
	private void refreshTint()
	{
		boolean isFav = isSelected() || favorite;
		
		final int tintColor = ContextCompat.getColor(getContext(), R.color.tint);
		
		// setBackground exists only from API 16, so older devices keep their current background
		// while the text and logo are still tinted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			findViewById(R.id.background).setBackground(getResources().getDrawable(isFav ? R.drawable.number_background_fav : R.drawable.tile_background));
		
		((TextView) findViewById(R.id.serviceName)).setTextColor(isFav ? Color.WHITE : tintColor);
		((ImageView) findViewById(R.id.logo)).setColorFilter(isFav ? Color.WHITE : tintColor);
	}
}
