package jptf;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.List;
import java.util.Vector;

/**
 * Stand-in for the host's API (the system-builder CAD program is not part of
 * this project): a node of the host's system file (PTF text). A section
 * "NAME [data] { ... }" is a node with children; an assignment
 * "name = value;" is a node whose data is the value.
 */
public class jptf_2 {

	protected String m_name;
	public String m_data;
	protected List m_children;

	public jptf_2(String szName, String szData) {
		m_name = szName;
		m_data = szData;
		m_children = new Vector();
	}

	/** Makes a node of the host's API type over another node's name, data and children. */
	protected jptf_2(jptf_2 node) {
		m_name = node.m_name;
		m_data = node.m_data;
		m_children = node.m_children;
	}

	public String get_data() {
		return m_data;
	}

	public int get_child_count() {
		return m_children.size();
	}

	public jptf_2 get_child(int i) {
		return (jptf_2) m_children.get(i);
	}

	/** The children named szName, in file order. */
	public List get_children(String szName) {
		List found = new Vector();
		for (int i = 0; i < get_child_count(); i++) {
			if (get_child(i).m_name.equals(szName))
				found.add(get_child(i));
		}
		return found;
	}

	/** The node at names joined by '/', a leading '/' ignored; null when a step is missing. */
	public jptf_2 get_child_by_path(String szPath) {
		jptf_2 node = this;
		String[] steps = szPath.replaceFirst("^/", "").split("/");
		for (int s = 0; s < steps.length && node != null; s++) {
			List found = node.get_children(steps[s]);
			node = found.isEmpty() ? null : (jptf_2) found.get(0);
		}
		return node;
	}

	/** The data of the node at the path, or null. */
	public String get_value(String szPath) {
		jptf_2 node = get_child_by_path(szPath);
		return node == null ? null : node.m_data;
	}

	/** Sets the data of the node at the path, making the nodes that are missing. */
	public void set_value(String szPath, String szValue) {
		jptf_2 node = this;
		String[] steps = szPath.split("/");
		for (int s = 0; s < steps.length; s++) {
			jptf_2 next = node.get_child_by_path(steps[s]);
			if (next == null) {
				next = new jptf_2(steps[s], "");
				node.m_children.add(next);
			}
			node = next;
		}
		node.m_data = szValue;
	}

	/** Reads system-file text; the returned root node holds its top-level sections. */
	public static jptf_2 read(String szText) throws IOException {
		StreamTokenizer st = new StreamTokenizer(new StringReader(szText));
		st.resetSyntax();
		st.wordChars(33, 255);
		st.whitespaceChars(0, ' ');
		st.ordinaryChar('{');
		st.ordinaryChar('}');
		st.ordinaryChar('=');
		st.ordinaryChar(';');
		st.quoteChar('"');
		st.commentChar('#');
		jptf_2 root = new jptf_2("", "");
		read_children(st, root, StreamTokenizer.TT_EOF);
		return root;
	}

	private static void read_children(StreamTokenizer st, jptf_2 parent, int nEnd) throws IOException {
		while (st.nextToken() != nEnd) {
			if (st.sval == null)
				throw new IOException("line " + st.lineno() + ": a name was expected");
			jptf_2 node = new jptf_2(st.sval, "");
			parent.m_children.add(node);
			if (st.nextToken() == '=') {
				st.nextToken();
				node.m_data = st.sval;
				if (st.nextToken() != ';')
					throw new IOException("line " + st.lineno() + ": ';' was expected");
			} else {
				if (st.sval != null) {
					node.m_data = st.sval;
					st.nextToken();
				}
				if (st.ttype != '{')
					throw new IOException("line " + st.lineno() + ": '{' was expected");
				read_children(st, node, '}');
			}
		}
	}
}
