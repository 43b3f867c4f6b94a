/*
 * Builds and maintains the project's circuit JTree. installTree can give every card manager a
 * fresh root node, then builds the tree model on the chosen manager's root. treeUp then walks the
 * managers in UP topological order and hangs each card's tree node under its parent, recursing
 * into the card models. realNodes maps each manager name to every node showing it, and it is
 * rebuilt by record after an install or a deletion. installTree must run before addToTree,
 * deleteFromTree or realNode, because they use treeModel or realNodes.
 */
package garvivo.nav;

import garvivo.DLModel;
import garvivo.Project;
import garvivo.ProjectManager;
import garvivo.document.DLCardDoc;
import garvivo.nav.util.CircularCircuitException;
import garvivo.nav.util.TopSort;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

public class TreeManager {
    private Project project;
    private JTree tree;
    private DefaultTreeModel treeModel;
    /**
     * A single manager can appear at several places in the tree, so each name maps to a set of
     * nodes. The map stays null until installTree or deleteFromTree builds it.
     */
    private HashMap<String,Set<MyTreeNode>> realNodes = null;

    public TreeManager(Project project) {
        this.project = project;
    }

    public MyTreeNode treeNodeFor(String name) {
        // If the lookup yields no manager for the name, the next line throws a
        // NullPointerException.
        CircuitManager mw = project.getCardManagers().get(name);
        return mw.getProtoRoot();
    }

    public Set<MyTreeNode> realNode(String string) {
        // Returns null for a name with no recorded node. It fails if called before realNodes has
        // been built.
        return realNodes.get(string);
    }

    private void record(MyTreeNode node) {
        // Nodes without a manager, and their subtrees, are left out of the map.
        if (node == null || node.getModelManager() == null)
            return;
        String name = node.getModelManager().getName();
        Set<MyTreeNode> mSet = realNodes.get(name);
        if (mSet == null) {
            mSet = new HashSet<MyTreeNode>();
            realNodes.put(name, mSet);
        }
        mSet.add(node);
        // Depth-first recursion records the whole subtree. The cast assumes that every child is a
        // MyTreeNode.
        for (Enumeration<?> en=node.children(); en.hasMoreElements();) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode)en.nextElement();
            record((MyTreeNode)child);
        }
    }

    public void treeUp() {
        treeUp(project.getTopList(TopSort.Direction.UP));
    }

    /**
     * @param topList
     */
    private void treeUp(List<CircuitManager> topList) {
        for (CircuitManager mw : topList) {
            treeUp(mw);
        }
    }

    /**
     * @param mw
     */
    private void treeUp(CircuitManager mw) {
        // If the manager has no root node yet, the next overload returns at once and adds nothing.
        treeUp(mw.getProtoRoot(),mw.getProto().getCardList());
    }

    private void treeUp(MyTreeNode root, List<DLCardDoc> cardList) {
        // Add every card below the root, descending into the card models
        if (root == null) {
        	return;
        }
        for (DLCardDoc cm : cardList) {
            addToTree(root, cm.getTreeNode());
            // Each card model's own cards are attached under that card's tree node rather than
            // under the root, so the tree mirrors how the cards nest.
            if (cm.getModel() != null)
                treeUp(cm.getTreeNode(), cm.getModel().getCardList());
        }
        
    }

    /**
     * Adds the node under root unless an equivalent child is already there
     */
    public void addToTree(MyTreeNode root, MyTreeNode cd) {
        if (cd == null)
            return;
        // addNode returns either an existing equivalent child or cd itself. DefaultMutableTreeNode
        // keeps identity equality, so if root already has an equivalent child n, n is found below
        // and nothing is inserted. Otherwise cd is appended as the last child.
        MyTreeNode aNode = root.addNode(cd);
        boolean add = true;
        for(Enumeration<?> en = root.children(); en.hasMoreElements();) {
            MyTreeNode n = (MyTreeNode)en.nextElement();
            if (n.equals(aNode)) {
                add = false;
                break;
            }
        }
        if (add)
            treeModel.insertNodeInto(aNode, root, root.getChildCount());
    }

    public void deleteFromTree(DLCardDoc dc) {
        MyTreeNode aNode = dc.getTreeNode();
        // Removes the node through the tree model, so tree model listeners are told of the
        // removal, then records the nodes left under the root again.
        if (aNode.getParent() != null)
            treeModel.removeNodeFromParent(aNode);
        realNodes = new HashMap<String,Set<MyTreeNode>>();
        record((MyTreeNode) treeModel.getRoot());
    }

    public JTree installTree(CircuitManager mw, ProjectManager pm) throws CircularCircuitException {
        return installTree(mw, pm, DLModel.Degree.HARD);
    }

    public JTree installTree(CircuitManager mw, ProjectManager pm, DLModel.Degree degree) throws CircularCircuitException {
        if (degree == DLModel.Degree.HARD) {
            // HARD gives every card manager a new root node, throwing away the children built
            // before. Other degrees keep the existing roots and their subtrees.
            installNodesInCardManagers();
        }

        MyTreeNode root = mw.getProtoRoot();
        treeModel = new DefaultTreeModel(root);
        // pm is told of tree model events, including the removals made by deleteFromTree.
        treeModel.addTreeModelListener(pm);
        tree = new JTree(treeModel);
        tree.setScrollsOnExpand(true);
        tree.setExpandsSelectedPaths(true);
        tree.setEditable(false);
        tree.getSelectionModel().setSelectionMode
            (TreeSelectionModel.SINGLE_TREE_SELECTION);
        //Listen for when the selection changes.
        tree.addTreeSelectionListener(pm.getNewTreeSelectionListener(tree));
        // treeUp must come after treeModel is assigned, because addToTree inserts through it.
        treeUp();
        // Recording runs after treeUp, so realNodes covers every node that was just attached.
        realNodes = new HashMap<String,Set<MyTreeNode>>();
        record(root);
        return tree;
    }

    public void installNodesInCardManagers() throws CircularCircuitException {
        for (CircuitManager mm : project.getCardManagers().values()) {
            installNodeInCardManager(mm);
        }
    }

    /**
     * @param mm
     * @throws CircularCircuitException
     */
    public void installNodeInCardManager(CircuitManager mm) throws CircularCircuitException {
        // The new node's user object is mm, which getModelManager and getProto rely on.
        mm.setProtoRoot(new MyTreeNode(mm));
    }

    /**
     * @return the tree
     */
    public JTree getTree() {
        return tree;
    }

    public void addToTree(MyTreeNode root, DLCardDoc cardDoc)
    throws CircularCircuitException {
        // A card with no tree node is ignored, because the overload it calls returns early on
        // null.
        addToTree(root, cardDoc.getTreeNode());
    }
}
