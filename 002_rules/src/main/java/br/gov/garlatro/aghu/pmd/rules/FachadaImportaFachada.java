/*
 * Flags a type whose name ends in Facade once for each import of another facade, while imports of
 * the base facade are allowed. It finds the imports by scanning the children of the declaration's
 * grandparent node, where the import declarations sit beside the type.
 */
package br.gov.garlatro.aghu.pmd.rules;

import net.sourceforge.pmd.AbstractJavaRule;
import net.sourceforge.pmd.ast.ASTClassOrInterfaceDeclaration;
import net.sourceforge.pmd.ast.ASTImportDeclaration;
import net.sourceforge.pmd.ast.Node;

public class FachadaImportaFachada extends AbstractJavaRule {

		
	private static final String TERMINACAO_FACADE = "Facade";
	private static final String NOME_AGHU_BASE_FACADE = "AGHUBaseFacade";

	@Override
	public Object visit(final ASTClassOrInterfaceDeclaration node, final Object data) {
		
		if (node.getImage().endsWith(TERMINACAO_FACADE)) {
			
			final int contFilhos = node.jjtGetParent().jjtGetParent().jjtGetNumChildren();

			for (int indexFilho = 0; indexFilho < contFilhos; indexFilho++) {

				final Node noFilho = node.jjtGetParent().jjtGetParent().jjtGetChild(indexFilho);

				if (noFilho instanceof ASTImportDeclaration) {

					final String stImportDeclaration = ((ASTImportDeclaration) noFilho).getImportedName();
					//Caso seja uma fachada, não a base, e importe outra fachada
					if (stImportDeclaration.indexOf(NOME_AGHU_BASE_FACADE) == -1 && stImportDeclaration.endsWith(TERMINACAO_FACADE)) {
						addViolation(data, node);
					}
				}
			}
		}
		return super.visit(node, data);
	}
	
}
