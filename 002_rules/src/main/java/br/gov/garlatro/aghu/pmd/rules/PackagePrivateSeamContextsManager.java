/*
 * Reports a type whose first extended type is named SeamContextsManager unless the type is
 * package-private, meaning it is declared without public, protected or private.
 */
package br.gov.garlatro.aghu.pmd.rules;

import net.sourceforge.pmd.AbstractJavaRule;
import net.sourceforge.pmd.ast.ASTClassOrInterfaceDeclaration;
import net.sourceforge.pmd.ast.ASTClassOrInterfaceType;
import net.sourceforge.pmd.ast.ASTExtendsList;
import net.sourceforge.pmd.ast.Node;

public class PackagePrivateSeamContextsManager extends AbstractJavaRule {

	private static final String NOME_SEAM_CONTEXTS_MANAGER = "SeamContextsManager";

	@Override
	public Object visit(final ASTClassOrInterfaceDeclaration node, final Object data) {

		if (node.jjtGetNumChildren() > 0) {

			final Node extendsList = node.jjtGetChild(0);

			if (extendsList instanceof ASTExtendsList && extendsList.jjtGetNumChildren() > 0) {

				final ASTClassOrInterfaceType superclass = (ASTClassOrInterfaceType) extendsList.jjtGetChild(0);

				// The test compares against the type name exactly as it is written in the extends
				// clause.
				if (superclass.hasImageEqualTo(NOME_SEAM_CONTEXTS_MANAGER)) {
					
					if (!node.isPackagePrivate()) {
						addViolation(data, node);
					}

				}
			}
		}

		// Calling super.visit continues into the class body, so nested declarations are visited as
		// well.
		return super.visit(node, data);
	}

}
