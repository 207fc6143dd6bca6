/*
 * Feeds MenuElement names into a ListView, one text row per element, and reuses inflated rows
 * through a ViewHolder stored in each row's tag. It keeps the list object it is given rather than
 * a copy, so addMenus and resetList also change the caller's list before asking the ListView to
 * redraw.
 */
package ee.fm.err;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ListAdapter extends BaseAdapter {
    List<MenuElement> menuElements;
    Context context;
    private final LayoutInflater layoutInflater;

    public ListAdapter(Context context, List<MenuElement> menuElements) {
        this.menuElements = menuElements;
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return menuElements.size();
    }

    @Override
    public Object getItem(int i) {
        return menuElements.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are simply positions, so after resetList and addMenus an id follows the row slot,
        // not the element.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder vh;

        // A row is inflated only when the ListView has none to recycle; the holder spares the
        // findViewById lookup on reuse.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.listview_row, null);

            vh = new ViewHolder();

            vh.listItemHeader = view.findViewById(R.id.listHeading);

            view.setTag(vh);

        } else {
            vh = (ViewHolder) view.getTag();
        }

        // getItem returns Object, hence the cast back to MenuElement.
        vh.listItemHeader.setText(((MenuElement) getItem(position)).getName());

        return view;
    }

    public void addMenus(List<MenuElement> menuList) {
        menuElements.addAll(menuList);
        notifyDataSetChanged();
    }

    public void resetList() {
        menuElements.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns an array of strings in {@link android.view.autofill.AutofillManager} supported formats for
     * {@link View#setAutofillHints(String...)}.
     *
     */
    @Override
    public CharSequence[] getAutofillOptions() {
        return new CharSequence[0];
    }


    static class ViewHolder {
        TextView listItemHeader;
    }
}
