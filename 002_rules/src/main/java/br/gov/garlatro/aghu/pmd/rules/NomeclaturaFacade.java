/*
 * Enforces the Facade suffix in both directions. A type whose first extended type is
 * AGHUBaseFacade or IAGHUBaseFacade must end in Facade, and any other type with an extends list
 * must not. Types without an extends list are never checked.
 */
package br.gov.garlatro.aghu.pmd.rules;

import net.sourceforge.pmd.AbstractJavaRule;
import net.sourceforge.pmd.ast.ASTClassOrInterfaceDeclaration;
import net.sourceforge.pmd.ast.ASTClassOrInterfaceType;
import net.sourceforge.pmd.ast.ASTExtendsList;
import net.sourceforge.pmd.ast.Node;

public class NomeclaturaFacade extends AbstractJavaRule {

	private static final String TERMINACAO_FACADE = "Facade";
	private static final String NOME_AGHU_BASE_FACADE = "AGHUBaseFacade";
	private static final String NOME_I_AGHU_BASE_FACADE = "IAGHUBaseFacade";

	@Override
	public Object visit(final ASTClassOrInterfaceDeclaration node, final Object data) {

		if (node.jjtGetNumChildren() > 0) {

			final Node extendsList = node.jjtGetChild(0);

			// Only the first child of the declaration is tested, and only the first type in the
			// extends list is compared.
			if (extendsList instanceof ASTExtendsList && extendsList.jjtGetNumChildren() > 0) {

				final ASTClassOrInterfaceType superclass = (ASTClassOrInterfaceType) extendsList.jjtGetChild(0);

				if (superclass.hasImageEqualTo(NOME_AGHU_BASE_FACADE) || superclass.hasImageEqualTo(NOME_I_AGHU_BASE_FACADE)) {

					if (!node.getImage().endsWith(TERMINACAO_FACADE)) {
						addViolation(data, node, "Nome das fachadas devem terminar com 'Facade'");
					}

				} else {
					// For example, class ExameFacade extends Object is reported here.
					if (node.getImage().endsWith(TERMINACAO_FACADE)) {
						addViolation(data, node, "Apenas fachadas devem terminar com 'Facade'");
					}
				}

			}

		}

		return super.visit(node, data);
	}

}
