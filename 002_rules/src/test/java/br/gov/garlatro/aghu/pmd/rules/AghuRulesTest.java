/*
 * Runs PMD over short Java snippets with the aghu-rules.xml ruleset and compares the violations,
 * each as "rule name: description" in report order, with the expected list. Each test pairs
 * snippets that must trigger a rule with ones that must not.
 */
package br.gov.garlatro.aghu.pmd.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.sourceforge.pmd.IRuleViolation;
import net.sourceforge.pmd.PMD;
import net.sourceforge.pmd.Report;
import net.sourceforge.pmd.RuleContext;
import net.sourceforge.pmd.RuleSetFactory;

/** Feeds Java source to PMD 4.2.5 with the shipped ruleset. */
class AghuRulesTest {

	private static List<String> violacoes(String fonte) throws Exception {
		RuleContext contexto = new RuleContext();
		// A fresh Report per call keeps violations from one snippet out of the next.
		contexto.setReport(new Report());
		contexto.setSourceCodeFilename("Fonte.java");
		new PMD().processFile(new StringReader(fonte),
				new RuleSetFactory().createRuleSets("aghu-rules.xml"), contexto);
		List<String> violacoes = new ArrayList<>();
		for (Iterator<IRuleViolation> i = contexto.getReport().iterator(); i.hasNext();) {
			IRuleViolation violacao = i.next();
			violacoes.add(violacao.getRule().getName() + ": " + violacao.getDescription());
		}
		return violacoes;
	}

	@Test
	void fachadaImportaFachada() throws Exception {
		// Two violations for the two imported facades; importing AGHUBaseFacade, the class's own
		// base, is not flagged.
		assertEquals(List.of("FachadaImportaFachada: Uma fachada não deve importar outra fachada",
				"FachadaImportaFachada: Uma fachada não deve importar outra fachada"),
				violacoes("import a.ComprasFacade; import a.ExamesFacade; import a.AGHUBaseFacade;"
						+ " class VendasFacade extends AGHUBaseFacade {}"));
		assertEquals(List.of(), violacoes("import a.IAGHUBaseFacade; import a.Servico;"
				+ " interface VendasFacade extends IAGHUBaseFacade {}"));
	}

	@Test
	void nomeclaturaFacade() throws Exception {
		// The rule checks both directions: a facade subclass without the suffix, and a suffixed
		// class that is no facade.
		assertEquals(List.of("NomeclaturaFacade: Nome das fachadas devem terminar com 'Facade'"),
				violacoes("class Vendas extends AGHUBaseFacade {}"));
		assertEquals(List.of("NomeclaturaFacade: Apenas fachadas devem terminar com 'Facade'"),
				violacoes("class VendasFacade extends Object {}"));
		assertEquals(List.of(), violacoes("interface VendasFacade extends IAGHUBaseFacade {}"));
	}

	@Test
	void packagePrivateSeamContextsManager() throws Exception {
		// Only the public subclass is flagged; the package-private one passes.
		assertEquals(List.of("PackagePrivateSeamContextsManager: "
				+ "Subclasses de SeamContextsManager devem ter visibilidade de pacote"),
				violacoes("public class Contextos extends SeamContextsManager {}"));
		assertEquals(List.of(), violacoes("class Contextos extends SeamContextsManager {}"));
	}
}
