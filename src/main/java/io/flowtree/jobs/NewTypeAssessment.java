package io.flowtree.jobs;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * One new top-level type a change introduces, with everything known about it at
 * the moment it is presented for review: the scanner's findings, then the
 * justification the agent recorded.
 *
 * <p>The two halves must never be blurred. The scanner's candidates are facts it
 * measured; the ledger entry is a claim the deciding agent typed, and it is
 * reproduced here verbatim so the reviewer weighs those words against the
 * candidates' code rather than receiving them as established truth.</p>
 */
final class NewTypeAssessment {

    /** Sentinel the audit writes when its own judgment keeps the type. */
    static final String VERDICT_KEPT = "kept";

    private final String fqn;
    private final String path;
    private final List<Candidate> candidates;
    private final String lift;
    private final boolean justified;
    private final List<String> gaps;
    private final String ledgerEntry;
    private final String auditVerdict;

    NewTypeAssessment(String fqn, String path, List<Candidate> candidates, String lift, boolean justified,
                      List<String> gaps, String ledgerEntry, String auditVerdict) {
        this.fqn = fqn;
        this.path = path;
        // Defensive copies, so later changes to the caller's lists cannot alter an assessment.
        this.candidates = Collections.unmodifiableList(new ArrayList<>(candidates));
        this.lift = lift;
        this.justified = justified;
        this.gaps = Collections.unmodifiableList(new ArrayList<>(gaps));
        this.ledgerEntry = ledgerEntry;
        this.auditVerdict = auditVerdict;
    }

    /**
     * The type the change introduces.
     * @return its fully qualified name
     */
    String getFqn() { return fqn; }

    /**
     * Where the type is declared.
     * @return the declaring file's path
     */
    String getPath() { return path; }

    /**
     * The nearest existing types.
     * @return the candidates
     */
    List<Candidate> getCandidates() { return candidates; }

    /**
     * The candidate the type builds on.
     * @return that candidate's fully qualified name, or {@code null} when the
     * type builds on none
     */
    String getLift() { return lift; }

    /**
     * Whether the type builds on an existing type rather than beginning again.
     * @return {@code true} for a lift
     */
    boolean buildsOnCandidate() { return lift != null; }

    /**
     * Whether any candidate duplicates the type.
     * @return {@code true} when the scanner found a duplicate
     */
    boolean isDuplicate() {
        // A type counts as a duplicate when at least one candidate blocks; candidates that only
        // resemble it never do.
        return candidates.stream().anyMatch(Candidate::isBlocking);
    }

    /**
     * Whether the change leaves anything for the audit to decide. A lift leaves
     * nothing, whether or not the candidate it builds on also duplicates the type.
     * @return {@code true} when the duplication is unsettled
     */
    boolean isUnsettled() { return isDuplicate() && !buildsOnCandidate(); }

    /**
     * Whether the change's justification is complete.
     * @return {@code true} when the ledger entry is complete
     */
    boolean isJustified() { return justified; }

    /**
     * What prevents the justification from being stated fully.
     * @return the missing items, empty when there are none
     */
    List<String> getGaps() { return gaps; }

    /**
     * The deciding agent's entry, verbatim. A claim to verify, not a fact.
     * @return the entry's pretty-printed JSON, or {@code null} when there is none
     */
    String getLedgerEntry() { return ledgerEntry; }

    /**
     * Whether the type audit has already reviewed this duplication and kept it.
     * @return {@code true} for a type judged genuine
     */
    boolean isKeptByAudit() { return VERDICT_KEPT.equals(auditVerdict); }

    /**
     * Parses the scanner's findings.
     * @param root the scanner output, as parsed JSON
     * @return one assessment per introduced type
     * @throws IOException when the output does not carry the fields the gate needs
     */
    static List<NewTypeAssessment> parseAll(JsonNode root) throws IOException {
        List<NewTypeAssessment> out = new ArrayList<>();
        // A missing or non-array "types" field is an error rather than an empty list, so a
        // malformed scan cannot read as "no duplicates".
        JsonNode types = root == null ? null : root.get("types");
        if (types == null || !types.isArray()) {
            throw new IOException("scanner output has no \"types\" array");
        }
        for (JsonNode t : types) {
            if (!t.isObject()) throw new IOException("scanner output has a non-object \"types\" entry");
            String fqn = requireText(t, "fqn");
            String path = requireText(t, "path");
            JsonNode candidateNodes = t.get("candidates");
            if (candidateNodes == null || !candidateNodes.isArray()) {
                throw new IOException("type " + fqn + " has no \"candidates\" array");
            }
            List<Candidate> candidates = new ArrayList<>();
            for (JsonNode c : candidateNodes) {
                if (!c.isObject()) throw new IOException("type " + fqn + " has a non-object candidate");
                candidates.add(new Candidate(
                        requireText(c, "fqn"),
                        requireText(c, "path"),
                        c.path("score").asDouble(),
                        c.path("sentence").asText(""),
                        c.path("blocks").asBoolean(false)));
            }
            List<String> gaps = new ArrayList<>();
            // path() returns a missing node for an absent "gaps" field, so the loop runs zero
            // times and the list stays empty.
            for (JsonNode g : t.path("gaps")) {
                gaps.add(g.asText());
            }
            JsonNode ledger = t.get("ledger");
            // The audit verdict is only looked for inside the ledger entry; with no ledger there
            // is no verdict.
            JsonNode audit = ledger == null ? null : ledger.get("audit");
            out.add(new NewTypeAssessment(
                    fqn,
                    path,
                    candidates,
                    textOrNull(t.get("lift")),
                    t.path("justified").asBoolean(false),
                    gaps,
                    ledger == null || ledger.isNull() ? null : ledger.toPrettyString(),
                    audit == null ? null : textOrNull(audit.get("verdict"))));
        }
        return out;
    }

    /**
     * A field that is JSON null reads as absent.
     * @param node the field's node
     * @return its text, or {@code null} when it is missing or null
     */
    private static String textOrNull(JsonNode node) {
        return node == null || node.isNull() ? null : node.asText();
    }

    /**
     * Reads a string field that must be present, non-blank and an actual string.
     * @param node the node carrying the field
     * @param field the field's name
     * @return its text
     * @throws IOException when the field is missing, blank or not a string
     */
    private static String requireText(JsonNode node, String field) throws IOException {
        JsonNode value = node.get(field);
        // isTextual rejects numbers and booleans that asText would otherwise turn into strings.
        if (value == null || !value.isTextual() || value.asText().isBlank()) {
            throw new IOException("scanner output is missing a non-blank \"" + field + "\"");
        }
        return value.asText();
    }

    /**
     * Renders the duplication and its candidates, without any justification.
     * @return the description
     */
    String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("  ").append(fqn).append("  (").append(path).append(")\n");
        for (Candidate c : candidates) {
            sb.append(c.isBlocking() ? "      duplicates " : "      resembles ")
                    .append(c.getFqn()).append("  (").append(c.getPath())
                    .append(", score ").append(String.format("%.2f", c.getScore())).append(")\n");
            if (!c.getSentence().isEmpty()) {
                sb.append("        \"").append(c.getSentence()).append("\"\n");
            }
        }
        return sb.toString();
    }

    /**
     * Renders the duplication with the deciding agent's recorded reasons, one
     * line at a time. The entry remains a claim.
     * @return the description
     */
    String describeWithJustification() {
        StringBuilder sb = new StringBuilder(describe());
        if (ledgerEntry == null) {
            sb.append("      ledger justification: none\n");
            return sb.toString();
        }
        sb.append("      ledger justification (a CLAIM to verify, not a fact):\n");
        // Every line of the pretty-printed JSON is indented so the claim sits visibly under its
        // type.
        for (String line : ledgerEntry.split("\n")) {
            sb.append("        ").append(line).append('\n');
        }
        // Gaps are printed only after a ledger entry; with no entry the "none" line covers it and
        // the gaps are not listed.
        if (!gaps.isEmpty()) {
            sb.append("      the justification is incomplete:\n");
            for (String gap : gaps) {
                sb.append("        - ").append(gap).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * The reason a change is refused rather than merely reviewed.
     * @return the refusal
     */
    String refusalReason() {
        StringBuilder sb = new StringBuilder("new type ").append(fqn).append(" duplicates ");
        // Only blocking candidates are named; candidates that merely resemble the type are left
        // out of the refusal.
        sb.append(candidates.stream().filter(Candidate::isBlocking)
                .map(Candidate::getFqn).collect(Collectors.joining(", ")));
        sb.append(" and has no resolved verdict -- use, extend or improve the existing type,"
                + " or record a justification in .claude/new-type-ledger.json"
                + " for the type audit to verify");
        return sb.toString();
    }

    /**
     * One nearby existing type.
     */
    static final class Candidate {
        private final String fqn;
        private final String path;
        private final double score;
        private final String sentence;
        private final boolean blocking;

        Candidate(String fqn, String path, double score, String sentence, boolean blocking) {
            this.fqn = fqn;
            this.path = path;
            this.score = score;
            this.sentence = sentence;
            this.blocking = blocking;
        }

        /**
         * The candidate's fully qualified name.
         * @return the FQN
         */
        String getFqn() { return fqn; }

        /**
         * Where the candidate is declared.
         * @return its file path
         */
        String getPath() { return path; }

        /**
         * How near the candidate is.
         * @return the score
         */
        double getScore() { return score; }

        /**
         * The candidate's declared sentence.
         * @return the sentence, possibly empty
         */
        String getSentence() { return sentence; }

        /**
         * Whether the scanner counted the pair as the same type. A candidate it
         * did not count is listed for review but blocks nothing.
         * @return {@code true} when it blocks
         */
        boolean isBlocking() { return blocking; }
    }
}
