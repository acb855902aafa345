package gaia.cu5.caltools.elsf.farpsf.util;

import gaia.cu1.mdb.cu3.empiricallsf.dm.QuadTreePsfNode;

import java.util.LinkedList;
import java.util.List;

/**
 * Utility class with static helper methods for a {@link QuadTreePsf} tree.
 */
public final class QuadTreePsfNodeUtil {

    /**
     * Empty private constructor.
     */
    private QuadTreePsfNodeUtil() {
    }

    /**
     * Gets the {@link QuadTreePsfNode} at a particular depth that is the parent
     * of a node at {@code al, ac} on a given {@link QuadTreePsf} tree. 
     * @param node The {@code QuadTreePsfNode} to start from
     * @param al The AL bin location of the parent node 
     * @param ac The AC bin location of the parent node 
     * @param depth The depth of the node to fetch
     * @return the parent node
     */
    public static QuadTreePsfNode getNodeAtDepth(QuadTreePsfNode node, double al, double ac, int depth) {
        // A start node already at the requested depth is returned as is, even if al and ac fall
        // outside its bounds.
        if (node.getDepth() == depth) {
           return node;
        }
        
        if (node.getChildren() != null) {
            // subdivided node
            double xm = (node.getAlMin() + node.getAlMax()) / 2d;
            double ym = (node.getAcMin() + node.getAcMax()) / 2d;
            int we = al > xm ? 1 : 0;
            int sn = ac > ym ? 1 : 0;
            
            // Children are indexed [AC half][AL half]; swapping these indices would search the
            // wrong quadrant.
            return QuadTreePsfNodeUtil.getNodeAtDepth(node.getChildren()[sn][we], al, ac, depth);
        }
        
        // this node is not a subdivided node and is not the node at the required depth
        // so there is no node at the required depth on this tree
        return null;
    }
    
    
    /**
     * Gets the nodes at a given depth on the supplied {@link QuadTreePsf} tree.
     * @param node The {@code QuadTreePsfNode} to start from
     * @param depth The depth at which to obtain the nodes
     * @return the nodes at {@code depth}
     */
    public static List<QuadTreePsfNode> getNodesAtDepth(QuadTreePsfNode node, int depth) {
        // create list of nodes
        List<QuadTreePsfNode> nodes = new LinkedList<QuadTreePsfNode>();

        // If the requested depth is above the start node's depth, the result is an empty list.
        if (node.getDepth() > depth) {
            // node below the required depth
            return nodes;
        }

        if (node.getDepth() == depth) {
            // this node is at the required depth
            nodes.add(node);
        }
        else if (node.getChildren() != null) {
            // subdivided node - get nodes below in tree and add to list
            nodes.addAll(QuadTreePsfNodeUtil.getNodesAtDepth(node.getChildren()[0][0], depth));
            nodes.addAll(QuadTreePsfNodeUtil.getNodesAtDepth(node.getChildren()[0][1], depth));
            nodes.addAll(QuadTreePsfNodeUtil.getNodesAtDepth(node.getChildren()[1][0], depth));
            nodes.addAll(QuadTreePsfNodeUtil.getNodesAtDepth(node.getChildren()[1][1], depth));
        }

        return nodes;
    }

    /**
     * Gets the leaf node on a given {@link QuadTreePsf} tree that contains bin location {@code al, ac}.
     * @param node The {@code QuadTreePsfNode} to start from
     * @param al The AL location
     * @param ac The AC location
     * @return the leaf node
     */
    public static QuadTreePsfNode getLeafNode(QuadTreePsfNode node, double al, double ac) {
        // Any node with null children counts as a leaf, whatever its depth.
        if (node.getChildren() == null) {
            // this node is not a subdivided node - therefore it must be the leaf node at that location
            return node;
        }
        else {
            // subdivided node
            double xm = (node.getAlMin() + node.getAlMax()) / 2d;
            double ym = (node.getAcMin() + node.getAcMax()) / 2d;

            // As in getNodeAtDepth, ties at the midpoint go to index 0, and children are indexed
            // [sn][we].
            int we = al > xm ? 1 : 0;
            int sn = ac > ym ? 1 : 0;

            return QuadTreePsfNodeUtil.getLeafNode(node.getChildren()[sn][we], al, ac);
        }
    }

    /**
     * Gets the leaf nodes on a given {@link QuadTreePsf} tree.
     * @param node The {@code QuadTreePsfNode} to start from
     * @return the leaf nodes
     */
    public static List<QuadTreePsfNode> getLeafNodes(QuadTreePsfNode node) {
        // create a linked list to fill with nodes
        List<QuadTreePsfNode> ln = new LinkedList<QuadTreePsfNode>();

        if (node.getChildren() == null) {
            // this node is not a subdivided node - therefore it must be a leaf node
            ln.add(node);
        }
        else {

            // subdivided node - go through each lower node and get its leaf nodes
            // add all to the linked list to be returned
            ln.addAll(QuadTreePsfNodeUtil.getLeafNodes(node.getChildren()[0][0]));
            ln.addAll(QuadTreePsfNodeUtil.getLeafNodes(node.getChildren()[0][1]));
            ln.addAll(QuadTreePsfNodeUtil.getLeafNodes(node.getChildren()[1][0]));
            ln.addAll(QuadTreePsfNodeUtil.getLeafNodes(node.getChildren()[1][1]));
        }

        return ln;
    }

    /**
     * Gets all the subnodes (at all levels) of the given {@link QuadTreePsf} node.
     * @param node The QuadTreePsfNode node to start from
     * @return the sub nodes
     */
    public static List<QuadTreePsfNode> getAllSubNodes(QuadTreePsfNode node) {
        // The start node itself is never included, so a leaf gives an empty list.
        List<QuadTreePsfNode> ln = new LinkedList<QuadTreePsfNode>();
        if (node.getChildren() == null) {
            // this node is not a subdivided node - therefore it has no sub nodes
            return ln;
        }
        else {
            // subdivided node - get sub nodes and their sub nodes
            ln.add(node.getChildren()[0][0]);
            ln.add(node.getChildren()[0][1]);
            ln.add(node.getChildren()[1][0]);
            ln.add(node.getChildren()[1][1]);
            ln.addAll(QuadTreePsfNodeUtil.getAllSubNodes(node.getChildren()[0][0]));
            ln.addAll(QuadTreePsfNodeUtil.getAllSubNodes(node.getChildren()[0][1]));
            ln.addAll(QuadTreePsfNodeUtil.getAllSubNodes(node.getChildren()[1][0]));
            ln.addAll(QuadTreePsfNodeUtil.getAllSubNodes(node.getChildren()[1][1]));
        }
        return ln;
    }

    /**
     * Counts the leaf nodes on the given {@link QuadTreePsf} tree.
     * @param node The {@code QuadTreePsfNode} to start from
     * @return the count of leaf nodes
     */
    public static int countLeafNodes(QuadTreePsfNode node) {
        int numLeafNodes = 0;
        // is this a branch or a leaf?
        if (node.getChildren() == null) {
            // this node is not a subdivided node - therefore it is a leaf node
            numLeafNodes = 1;
        }
        else {
            // subdivided node - add leaf nodes from lower down the tree
            numLeafNodes += QuadTreePsfNodeUtil.countLeafNodes(node.getChildren()[0][0]);
            numLeafNodes += QuadTreePsfNodeUtil.countLeafNodes(node.getChildren()[0][1]);
            numLeafNodes += QuadTreePsfNodeUtil.countLeafNodes(node.getChildren()[1][0]);
            numLeafNodes += QuadTreePsfNodeUtil.countLeafNodes(node.getChildren()[1][1]);
        }
        return numLeafNodes;
    }
    
    /**
     * Builds an array containing the common multiplier elements for the coefficients and derivatives
     * of a PSF quad-tree node. The common multiplier elements have been chosen to optimise
     * the efficiency of the sampling.
     * @param al The AL location relative to the centre of the quad-tree node
     * @param ac The AC location relative to the centre of the quad-tree node
     * @param nuEff The effective wave number (cm^-1)
     * @param mu The mean WEE
     * @param alOrders An array containing true for each AL order sampled for the node 
     * @param acOrders An array containing true for each AC order sampled for the node
     * @param nuEffOrders An array containing true for each nuEff order sampled for the node
     * @param muOrders An array containing true for each mu order sampled for the node
     * @return the common multiplier coefficients/derivatives
     */
    public static double[] getCoeffsArray(double al, double ac, double nuEff, double mu,
            final boolean[] alOrders, final boolean[] acOrders, final boolean[] nuEffOrders, final boolean[] muOrders) {
        
        // get the coefficients array which includes al and derivatives
        double[] a = {1};
        a = QuadTreePsfNodeUtil.addTerms(a, al, alOrders, 0);
        a = QuadTreePsfNodeUtil.addTerms(a, ac, acOrders, 0);
        a = QuadTreePsfNodeUtil.addTerms(a, nuEff, nuEffOrders, 0);
        a = QuadTreePsfNodeUtil.addTerms(a, mu, muOrders, 0);
        
        return a;
    }
    
    /**
     * Builds an array containing the common multiplier elements for the first AL derivatives
     * of a PSF quad-tree node. The common multiplier elements have been chosen to optimise
     * the efficiency of the sampling.
     * @param al The AL location relative to the centre of the quad-tree node
     * @param ac The AC location relative to the centre of the quad-tree node
     * @param nuEff The effective wave number (cm^-1)
     * @param mu The mean WEE
     * @param alOrders An array containing true for each AL order sampled for the node 
     * @param acOrders An array containing true for each AC order sampled for the node
     * @param nuEffOrders An array containing true for each nuEff order sampled for the node
     * @param muOrders An array containing true for each mu order sampled for the node
     * @return the common multiplier
     */
    public static double[] getCoeffsArrayDerivWrtAl(double al, double ac, double nuEff, double mu,
            final boolean[] alOrders, final boolean[] acOrders, final boolean[] nuEffOrders, final boolean[] muOrders) {
        
        // get the coefficients array which includes the first AL derivative terms
        double[] a = {1};
        // Only the AL expansion takes derivOrder 1, so every block for AL order 0 stays zero while
        // the array length stays the same as in getCoeffsArray. This lets both arrays be matched
        // against the same node coefficients.
        a = QuadTreePsfNodeUtil.addTerms(a, al, alOrders, 1);
        a = QuadTreePsfNodeUtil.addTerms(a, ac, acOrders, 0);
        a = QuadTreePsfNodeUtil.addTerms(a, nuEff, nuEffOrders, 0);
        a = QuadTreePsfNodeUtil.addTerms(a, mu, muOrders, 0);
        
        return a;
    }
    
    /**
     * Builds an array containing the common multiplier elements for the first AC derivatives
     * of a PSF quad-tree node. The common multiplier elements have been chosen to optimise
     * the efficiency of the sampling.
     * @param al The AL location relative to the centre of the quad-tree node
     * @param ac The AC location relative to the centre of the quad-tree node
     * @param nuEff The effective wave number (cm^-1)
     * @param mu The mean WEE
     * @param alOrders An array containing true for each AL order sampled for the node 
     * @param acOrders An array containing true for each AC order sampled for the node
     * @param nuEffOrders An array containing true for each nuEff order sampled for the node
     * @param muOrders An array containing true for each mu order sampled for the node
     * @return the common multiplier
     */
    public static double[] getCoeffsArrayDerivWrtAc(double al, double ac, double nuEff, double mu,
            final boolean[] alOrders, final boolean[] acOrders, final boolean[] nuEffOrders, final boolean[] muOrders) {
        
        // get the coefficients array which includes the first AC derivative terms
        double[] a = {1};
        a = QuadTreePsfNodeUtil.addTerms(a, al, alOrders, 0);
        // Same as the AL case, but only the AC power terms are differentiated.
        a = QuadTreePsfNodeUtil.addTerms(a, ac, acOrders, 1);
        a = QuadTreePsfNodeUtil.addTerms(a, nuEff, nuEffOrders, 0);
        a = QuadTreePsfNodeUtil.addTerms(a, mu, muOrders, 0);
        
        return a;
    }
    
    /**
     * Expands the given coefficients by the powers of {@code p} (or their derivatives of
     * order {@code derivOrder}) for the zeroth order and each order flagged in {@code ordersToFit}.
     * @param coeffs The coefficients so far
     * @param p The parameter value
     * @param ordersToFit An array containing true for each order sampled
     * @param derivOrder The order of the derivative with respect to {@code p}
     * @return the expanded coefficients
     */
    private static double[] addTerms(double[] coeffs, double p, final boolean[] ordersToFit, final int derivOrder) {
        
        // There is one block for the zeroth order plus one for each flagged order. Unflagged
        // orders take no space.
        int expansionFactor = 1;
        for (boolean element : ordersToFit) {
            if (element) {
                expansionFactor++;
            }
        }
        double[] coeffsIncP = new double[coeffs.length * expansionFactor];

        // do for each order including zeroth
        int offset = 0;
        // After each order at or above derivOrder, factor becomes p^(order-derivOrder), even for
        // unflagged orders, so the powers of later orders stay correct.
        double factor = 1;
        for (int order=0; order<ordersToFit.length+1; ++order) {
            // Orders below derivOrder differentiate to zero; their blocks are left at zero but
            // still advance the offset.
            if (derivOrder <= order) {
                if (order == 0) {
                    // Block 0 holds coeffs times p^0. It is only reached when derivOrder is 0.
                    System.arraycopy(coeffs, 0, coeffsIncP, offset, coeffs.length);
                }
                else if (ordersToFit[order-1]) {
                    // derivative factor order*(order-1)*...*(order-derivOrder+1)
                    double d = 1;
                    for (int j=0; j<derivOrder; ++j) {
                        d *= (order-j);
                    }
                    // fill values
                    System.arraycopy(coeffs, 0, coeffsIncP, offset, coeffs.length);
                    for (int i=0; i<coeffs.length; ++i) {
                        coeffsIncP[offset+i] *= d*factor;
                    }
                }

                factor *= p;
            }

            // The offset advances exactly when a block was reserved for this order, keeping blocks
            // aligned with expansionFactor.
            if ((order == 0) || (ordersToFit[order-1])) {
                // advance to the block of the next included order
                offset += coeffs.length;
            }
        }

        return coeffsIncP;
    }

}
