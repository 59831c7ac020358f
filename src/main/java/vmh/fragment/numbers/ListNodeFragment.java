package vmh.fragment.numbers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fr.ag2r.serviceclient.R;

import helpers.API;
import helpers.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import vmh.fragment.general.VMHFragment;
import vmh.helpers.AG2RAlert;
import vmh.helpers.Campaigns;
import vmh.helpers.Navigation;
import vmh.helpers.formFields.ChoiceNode;
import vmh.helpers.formFields.FormField;
import vmh.helpers.formFields.NodeChoiceField;
import vmh.helpers.formFields.SubmitButtonField;
import vmh.helpers.formFields.TextField;
import vmh.models.Node;
import vmh.models.VMHNumber;

/**
 * Screen for one node: an optional HTML card, form fields, call and mail buttons, child nodes,
 * form nodes and choice fields, in that order.
 */
public class ListNodeFragment extends VMHFragment {

	private Node parent;
	private VMHNumber nodeNumber;
	private String email;
	private ArrayList<Node> nodes;
	private ArrayList<Node> forms;
	private List<FormField> fields;
	private List<NodeChoiceField> choiceFields;
	private ScrollView rootView;
	private String rootFormNode;

	/**
	 * Builds the arguments read in onCreate. A null rootFormNode or title is left out rather than
	 * stored.
	 */
	public static Bundle instanceParams(int nodeID, String rootFormNode, String title, Boolean sub) {
		Bundle args = new Bundle();
		// On charge un parent d'après son ID
		args.putInt("parent_id", nodeID);
		// On charge un root Node si on en a un
		if (rootFormNode != null) {
			args.putString("rootFormNode", rootFormNode);
		}
		if (title != null) {
			args.putString("title", title);
		}
		// "sub" is stored only when true. A missing key reads back as false in onCreate. sub must
		// not be null, since it is unboxed here.
		if (sub) {
			args.putBoolean("sub", sub);
		}
		return args;
	}

	public static ListNodeFragment newInstance(int nodeID) {
		return newInstance(nodeID, null, null);
	}

	public static ListNodeFragment newInstance(int nodeID, String rootFormNode) {
		return newInstance(nodeID, rootFormNode, null);
	}

	public static ListNodeFragment newInstance(int nodeID, String rootFormNode, String title) {
		ListNodeFragment f = new ListNodeFragment();
		f.setArguments(instanceParams(nodeID, rootFormNode, title, false));
		return f;
	}

	public static ListNodeFragment newInstance(int nodeID, String rootFormNode, String title, Boolean sub) {
		ListNodeFragment f = new ListNodeFragment();
		f.setArguments(instanceParams(nodeID, rootFormNode, title, sub));
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int node_id = getArguments().getInt("parent_id");
		Boolean sub = getArguments().getBoolean("sub");

		parent = Node.getNode(node_id);
		if (getArguments().getString("title") != null) {
			this.title = getArguments().getString("title");
		} else if (parent != null && parent.getNumber() != null) {
			this.title = parent.getNumber().getSkill();
		}
		nodes = parent.getChildNodes();
		// Nodes dont l'action est de type 6 (formulaires)
		forms = new ArrayList<>();
		for (int i = 0; i < nodes.size(); i++) {
			// Hors sous-formulaire, on les retire de la liste des noeuds enfants
			if (nodes.get(i).getAction() == 6 && !sub) {
				forms.add(nodes.get(i));
				// Removing by index shifts the next element into slot i, so i is stepped back to
				// check it too. Two adjacent action-6 nodes would otherwise leave the second one
				// in place.
				nodes.remove(i);
				i--;
			}
		}
		// Si on est toujours au niveau root (niveau 0 dans l'arbre)
		if (parent.getLevel() == 0) {
			API.sendEvent("faq", parent.getId());
		}
		// Sinon s'il s'agit d'une feuille (pas de sous-noeuds) dont l'action n'est ni 3 ni 4 :
		else if (nodes.size() == 0 && parent.getAction() != 3 && parent.getAction() != 4) {
			API.sendEvent("faq2", parent.getId());
		}
		choiceFields = new ArrayList<>();

		fields = new ArrayList<>();
		// Si noeud à action "call"
		if (parent.getAction() == 1) {
			// Action-1 nodes must carry a numeric number id in getObject(), or parseInt throws
			// NumberFormatException.
			nodeNumber = VMHNumber.getNumber(Integer.parseInt(parent.getObject()));
		// ou "mail"
		} else if (parent.getAction() == 2) {
			this.email = parent.getObject();
		// ou une action 3 ou 4, ou un sous-formulaire
		} else if (parent.getAction() == 3 || parent.getAction() == 4 || sub) {
			// On utilise le rootFormNode s'il y a
			rootFormNode = getArguments().getString("rootFormNode");
			if (rootFormNode == null) {
				// With no root form node in the arguments, this fragment's tag is used instead.
				rootFormNode = getTag();
			}
			// On récupère les champs de formulaires associés à la feuille
			fields = Navigation.getFormFields(parent);
			TextField prevTextField = null;
			// On sépare les champs à choix et on chaîne le focus des champs texte
			for (int i = 0; i < fields.size(); i++) {
				if (fields.get(i) instanceof NodeChoiceField) {
					choiceFields.add((NodeChoiceField) fields.get(i));
					// Same index step-back as above. Choice fields leave fields, so only
					// non-choice fields are laid out as rows and validated.
					fields.remove(i);
					i--;
				}
				else if (fields.get(i) instanceof TextField) {
					if (prevTextField != null) {
						// Only TextFields are linked; other fields between them are skipped, so
						// focus jumps from one text field to the next.
						prevTextField.nextFocus = (TextField) fields.get(i);
					}
					prevTextField = (TextField) fields.get(i);
				}
			}
			// On enlève les noeuds liés à des choix de champs de la liste principale de noeuds enfants
			for (NodeChoiceField choiceField : choiceFields) {
				List<ChoiceNode> choices = ChoiceNode.getChoiceNodesForField(choiceField.getId());
				for (int ci = 0; ci < choices.size(); ci++) {
					for (Node n : nodes) {
						if (n.getId() == choices.get(ci).getNode_id()) {
							// Removing inside the for-each is only tolerated because of the break
							// right after it. Each choice removes at most the first child with its
							// node id.
							nodes.remove(n);
							break;
						}
					}
				}
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The built view is kept and returned as is, so the rows are never added twice when the
		// view is requested again.
		if (rootView != null)
			return rootView;
		rootView = (ScrollView) inflater.inflate(R.layout.fragment_linear, container, false);
		displayBackFragment();
		LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.container);
		// 50 dp of bottom padding, converted for the screen; at density 2.0 this is 100 px.
		ll.setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));

		// Vue en HTML du contenu si nécessaire
		if (
			parent.getAction() != 4 &&
			parent.getCard().getContent() != null &&
			! parent.getCard().getContent().equals("")
		) {
			// On affiche le titre en header de la liste si l'action n'est pas 4
			if (parent.getAction() != 4 && parent.getCard().getTitle() != null && parent.getCard().getTitle().length() > 1) {

				View header = inflater.inflate(R.layout.lv_header,  null, false);
				((TextView) header.findViewById(R.id.name)).setText(parent.getCard().getTitle());
				((TextView) header.findViewById(R.id.name)).setTextColor(Color.parseColor("#301909"));
				ll.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			}

			// Creation d'une WebView
			WebView webview = new WebView(getActivity());
			// The WebView is kept out of the focus chain, so focus stays on the form rows.
			webview.setFocusable(false);
			webview.setFocusableInTouchMode(false);
			webview.setPadding(20, 0, 30, 0);
			// On charge CSS dans une chaine
			StringBuilder buf=new StringBuilder();
	        try {
				BufferedReader in = new BufferedReader(new InputStreamReader(Utils.app.getAssets().open("faq.css")));
		        String line;
		        // readLine drops line breaks, so the CSS lines are joined into one string. If the
		        // asset cannot be read, the page renders with whatever was read so far.
		        while ((line=in.readLine())!=null) {
		        	buf.append(line);
		        }
		        in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	        // On génère une chaine html complète (css + html) pour l'affichage dans la webview
	        System.out.println("LISTNODE PARENTSTRING: "+parent.toString());
	        System.out.println("LISTNODE CARDCONTENT : "+parent.getCard().getContent());
			String html = "<html><head>" + buf.toString() + "</head><body>" + parent.getCard().getContent() + "</body></html>";
	        // On ouvre un navigateur externe pour les liens
			webview.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// Once loaded, the view is given wrap-content height again and relaid out, so
					// it takes the height of its content.
					view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					view.requestLayout();
				}
				@Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Open external link
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					// Returning true keeps the WebView on the card. Every link, whatever its
					// scheme, goes to an external app; one that no app opens is dropped.
					try {
						startActivity(i);
					} catch (ActivityNotFoundException ignored) {
					}
					return true;
		    	}
		    });
	        webview.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", null, null);
	        ll.addView(webview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

	      // Pas de contenu html - on affiche juste le titre en header
		} else if (parent.getAction() != 4 && parent.getCard().getTitle() != null && parent.getCard().getTitle().length() > 1) {
			// Header
			View header = inflater.inflate(R.layout.lv_header,  null, false);
			((TextView) header.findViewById(R.id.name)).setText(parent.getCard().getTitle());
			ll.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		// On affiche les champs du formulaire s'il y en a
		for (FormField ff : fields) {
			View ffView = ff.getRow(ListNodeFragment.this);
			ffView.setTag(ff);
			ffView.setPadding(40, 20, 40, 20);
			ffView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The field is read back from the view's tag rather than from the loop
					// variable.
					FormField ff = (FormField) v.getTag();
					// Si on clique sur le bouton submit
					if (ff instanceof SubmitButtonField) {
						// On vérifie que tous les champs du formulaire rempli sont valides
						boolean hasInvalid = false;
						String message = "\n";
						for (FormField f : fields) {
							// The submit button is left out of its own check. With two invalid
							// fields the message reads "\n- name1\n- name2\n".
							if (f != ff && ! f.isValid()) {
								hasInvalid = true;
								message += "- " + f.getName() + "\n";
							}
						}
						// Le cas contraire, on avertit l'utilisateur
						if (hasInvalid) {
							AG2RAlert.alert(getActivity(), "Veuillez v\u00e9rifier votre saisie dans les champs suivants :"+message);
						// Et on continue la navigation si tous les champs sont valides
						} else {
							ff.select(ListNodeFragment.this);
						}
					}
					// Sinon on a cliqué n'importe où ailleurs et on accepte peu importe la validité
					else {
						ff.select(ListNodeFragment.this);
					}
				}
			});
			// On ajoute une surcharge du onTouch pour les TextField du scrollview lors du clic afin que le scrollview ne le gobe pas
			if (ff.getWidget().equals("TextField")) {
				ff.getContent().setOnTouchListener(new View.OnTouchListener() {
					// Setting on Touch Listener for handling the touch inside ScrollView
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						 // While the finger is down, the ScrollView may not steal the gesture from
						 // the text field. ACTION_UP hands it back.
						 if(event.getAction() == MotionEvent.ACTION_UP) {
					        // Let the parent scroll intercept touches again once released
							rootView.requestDisallowInterceptTouchEvent(false);
						}else {
							rootView.requestDisallowInterceptTouchEvent(true);
						}
						// Returning false leaves the text field's own touch handling in place.
						return false;
					}
				});
			}
			// On ajoute le champ au layout du scrollview 
			ll.addView(ffView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		if (nodeNumber != null) {
			View call = inflater.inflate(R.layout.lv_row_button, null);
			((Button) call.findViewById(R.id.name)).setText(R.string.number_call);
			call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openFragment(CallFragment.newInstance(nodeNumber.getId(), true));
				}
			});
			ll.addView(call, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		if (email != null) {
			View mail = inflater.inflate(R.layout.lv_row_button, null);
			((Button) mail.findViewById(R.id.name)).setText(R.string.sendemail);
			mail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Code to open an external mail client
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("message/rfc822");
					i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
					try {
						startActivity(Intent.createChooser(i, "Send mail..."));
					} 
					catch (ActivityNotFoundException ex) {
						Toast.makeText(getActivity(), 
							"There are no email clients installed.", 
							Toast.LENGTH_SHORT
						).show();
					}
				}
			});
			ll.addView(mail, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		if (nodes.size() > 0) {
			// Header
			View header = inflater.inflate(R.layout.lv_header,  null, false);
			((TextView) header.findViewById(R.id.name)).setText(R.string.astuce);
			ll.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// Rows
			for (Node n : nodes) {
				View row = inflater.inflate(R.layout.lv_row_basic, null);
				String nodeTitle = n.getCard().getTitle();
				System.out.println("LISTNODE NODETITLE: "+n.getCard().getTitle());
				((TextView) row.findViewById(R.id.name)).setText(nodeTitle);
				// Every row but the last shows a separator.
				if (! n.equals(nodes.get(nodes.size() - 1))) {
					row.findViewById(R.id.separator).setVisibility(View.VISIBLE);
				}
				ImageView design = (ImageView) row.findViewById(R.id.design);
				design.setVisibility(View.VISIBLE);
				design.setImageResource(R.drawable.chevron_blue);
				row.setTag(n);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Node n = (Node) v.getTag();
						// A child opens as a non-sub screen. It inherits this screen's root form
						// node and uses this card's title.
						openFragment(ListNodeFragment.newInstance(n.getId(), rootFormNode, parent.getCard().getTitle()));
					}
				});
				ll.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}

		if (forms.size() > 0) {
			// Header
			View header = inflater.inflate(R.layout.lv_header,  null, false);
			((TextView) header.findViewById(R.id.name)).setText(R.string.numberform_header);
			ll.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// Rows
			for (Node n : forms) {
				View row = inflater.inflate(R.layout.lv_row_button, null);
				((TextView) row.findViewById(R.id.name)).setText(n.getCard().getTitle());
				row.setTag(n);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Node n = (Node) v.getTag();
						// A form node opens as a sub-form with no root form node, so that screen
						// falls back to its own tag.
						openFragment(ListNodeFragment.newInstance(n.getId(), null, null, true));
					}
				});
				ll.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}

		for (final NodeChoiceField ncf : choiceFields) {
			ll.addView(ncf.getRow(ListNodeFragment.this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			try {
				List<ChoiceNode> choices = ncf.getChoices();
				for (ChoiceNode cn : choices) {
					View row = inflater.inflate(R.layout.lv_row_basic, null);
					((TextView) row.findViewById(R.id.name)).setText(cn.getLabel());
					// The choice row holds both its field and its choice under separate keys, so
					// the shared click listener can read them back.
					row.setTag(R.id.choice_field, ncf);
					row.setTag(R.id.choice_node, cn);
					row.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							NodeChoiceField ncf = (NodeChoiceField) v.getTag(R.id.choice_field);
							ChoiceNode cn = (ChoiceNode) v.getTag(R.id.choice_node);
							// The first invalid form field shows its error and blocks the choice;
							// later invalid fields are not flagged on this click.
							for (FormField f : fields) {
								if (! f.isValid()) {
									f.showError();
									return;
								}
							}
							ncf.select(ListNodeFragment.this, ncf.getChoices().indexOf(cn));
						}
					});
					ll.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		displayBackFragment();

		// Charge les campagnes
		Campaigns.searchCampaigns(Utils.map("display_location", "Node", "display_id", "" + parent.getId()), this);

		// Field contents are refreshed on every resume, since the reused view is not rebuilt in
		// onCreateView.
		for (FormField f : fields) {
			f.updateContent();
		}
	}

	public String getRootFormNode() {
		return rootFormNode;
	}

	public List<FormField> getFields() {
		return fields;
	}

	public Node getParent() {
		return parent;
	}
}
