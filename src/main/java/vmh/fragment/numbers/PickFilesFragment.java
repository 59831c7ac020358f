/*
 * Lets the user edit the attachments of a FileField while keeping their total size within
 * 4,500,000 bytes. The fragment works directly on the list returned by field.getValue, without
 * copying it here. The grid shows one tile per file plus a final add tile. Tapping a file asks to
 * delete it; tapping the add tile sets MainActivity.callerFragment and starts a content picker,
 * whose result onActivityResult handles. filesSize holds the remaining bytes and changes with each
 * accepted add and each delete.
 */
package vmh.fragment.numbers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import java.util.ArrayList;

import vmh.MainActivity;
import vmh.fragment.general.VMHFragment;
import vmh.helpers.AG2RAlert;
import vmh.helpers.formFields.FileField;
import vmh.models.FileItem;

public class PickFilesFragment extends VMHFragment {

    /**
     * Request code for the picker; onActivityResult accepts only results with this code.
     */
    private static final int CODE_FILE = 7373;

    private FileField field;
    private ArrayList<FileItem> files;
    /**
     * The bytes still free within the budget, not the bytes already used.
     */
    private long filesSize;
    private FilesAdapter adapter;

    /**
     * files must be a non-null list of FileItem, because onCreateView loops over it before
     * anything else.
     */
    public static PickFilesFragment newInstance(FileField field) {
        PickFilesFragment fragment = new PickFilesFragment();
        fragment.field = field;
        fragment.files = (ArrayList<FileItem>) field.getValue();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = "Vos pièces jointes";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Recomputed from the current files each time the view is created. Example: files of
        // 1,000,000 and 500,000 bytes leave 3,000,000.
        filesSize = 4500000l; // 4.5 Mb
        for (FileItem file : files) {
            filesSize -= file.getData().length;
        }

        View view = inflater.inflate(R.layout.pick_files_fragment, container, false);

        displayBackFragment();

        // Field name
        if (field.getTooltip().length() > 0) {
            ((TextView) view.findViewById(R.id.title)).setText(field.getTooltip());
        } else {
            view.findViewById(R.id.title).setVisibility(View.GONE);
        }

        ((TextView) view.findViewById(R.id.title)).setText(field.getTooltip().length() > 0 ? field.getTooltip() : field.getName());

        // Files adapter
        adapter = new FilesAdapter();
        // Grid positions 0 to files.size() - 1 are files, and position files.size() is the add
        // tile, matching FilesAdapter.getCount.
        GridView grid = (GridView) view.findViewById(R.id.grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // Delete file
                if (position < files.size()) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Confirmation")
                            .setMessage("Supprimer le document ?")
                            .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // The size is read before the removal, because remove shifts
                                    // the later items down one position.
                                    filesSize += files.get(position).getData().length;
                                    files.remove(position);
                                    adapter.notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton("Non", null)
                            .create()
                            .show();
                }
                // Add file
                else {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    // Registers this fragment in MainActivity.callerFragment, because the
                    // activity, not the fragment, starts the picker.
                    MainActivity.callerFragment = PickFilesFragment.this;
                    getActivity().startActivityForResult(intent, CODE_FILE);
                }
            }
        });

        // Validate
        view.findViewById(R.id.validate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == CODE_FILE) {
            FileItem file = new FileItem(data);
            // A FileItem with null data means the picked content could not be read.
            if (file.getData() == null) {
                AG2RAlert.alert(getActivity(), "Le fichier n'a pas pu être ajouté car il n'a pas été localisé.");
            } else if (filesSize - file.getData().length < 0) {
                AG2RAlert.alert(getActivity(), "Le fichier n'a pas pu être ajouté, la taille de l'ensemble des fichiers doit être inférieure à 4.5 Mo.");
            } else {
                // Prefixes the current file count, so a third file named "scan.pdf" becomes
                // "2scan.pdf".
                file.setFileName(files.size() + file.getFilename());
                files.add(file);
                adapter.notifyDataSetChanged();
                filesSize -= file.getData().length;
            }
        }
    }

    class FilesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The extra item is the add tile.
            return files.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout item = new LinearLayout(getActivity())
            {
                @Override
                public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Using the width spec for both sides makes each tile as tall as its column is
                    // wide.
                    super.onMeasure(widthMeasureSpec, widthMeasureSpec); // Square item
                }
            };
            item.setOrientation(LinearLayout.VERTICAL);
            item.setBackgroundResource(R.drawable.fieldsbackground);
            item.setAlpha(0.95f);

            ImageView image = new ImageView(getActivity());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Height 0 with weight 1 gives the image all the tile height the text line does not
            // use.
            image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.f));
            item.addView(image);

            TextView text = new TextView(getActivity());
            text.setSingleLine(true);
            text.setTextSize(14.f);
            // Ellipsizing in the middle keeps both the start of a long file name and its extension
            // visible.
            text.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            text.setGravity(Gravity.CENTER);
            text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            item.addView(text);

            if (position < files.size()) {
                image.setImageDrawable(files.get(position).getThumbnail());
                text.setText(files.get(position).getFilename());
            }
            else {
                image.setImageResource(R.drawable.attach);
                text.setText("Ajouter");
            }

            return item;
        }
    }
}
