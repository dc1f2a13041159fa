package edu.ixlaza.pmglab.internet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Searches the NCBI databases through the E-utilities (esearch). The service address is the system
 * property {@code kgga.ncbi.eutils} (default: the NCBI E-utilities).
 */
public enum NCBIRetriever {
    INSTANCE;

    private static final Logger logger = LoggerFactory.getLogger(NCBIRetriever.class);
    private static final String DEFAULT_EUTILS = "https://eutils.ncbi.nlm.nih.gov/entrez/eutils/";
    private static final Pattern ID = Pattern.compile("<Id>(\\d+)</Id>");
    private static final int MAX_IDS = 10000;

    /**
     * Finds the PubMed papers that mention the genes together with any of the disease terms and any
     * of the filter words, all in the given field.
     *
     * @param fieldType    the search field in brackets, such as "[Title/Abstract]" ('%20' or '+' for spaces)
     * @param diseaseTerms phenotype terms ('+' for spaces), of which a paper must mention one
     * @param geneNames    genes, all of which a paper must mention
     * @param filter       words of which a paper must mention one (an empty list for none)
     * @param maxTry       the number of attempts before the search is given up
     * @param succeeded    succeeded[0] is set to false when every attempt failed
     * @return the PubMed IDs (empty when none or when the search failed)
     */
    public static String[] pubMedIDESearch(String fieldType, List<String> diseaseTerms, List<String> geneNames,
                                           List<String> filter, int maxTry, boolean[] succeeded) {
        // "%20" and '+' become spaces here because the whole term is URL-encoded later, which
        // would otherwise encode '%' a second time.
        String field = fieldType.replace("%20", " ").replace('+', ' ');
        // For genes BRCA1 and TP53, disease "breast+cancer" and field "[Title/Abstract]", this
        // gives ("BRCA1"[Title/Abstract] AND "TP53"[Title/Abstract]) AND ("breast
        // cancer"[Title/Abstract]).
        String term = group(geneNames, field, " AND ") + " AND " + group(diseaseTerms, field, " OR ");
        if (filter != null && !filter.isEmpty()) {
            term += " AND " + group(filter, field, " OR ");
        }

        // retmax caps the answer at MAX_IDS IDs, and further matches are not returned.
        String url = baseUrl() + "esearch.fcgi?db=pubmed&retmax=" + MAX_IDS + "&term=" + URLEncoder.encode(term, StandardCharsets.UTF_8);
        IOException last = null;
        // At least one attempt is made even when maxTry is 0 or negative. Attempts follow each
        // other with no delay.
        for (int i = 0; i < Math.max(1, maxTry); i++) {
            try {
                String response = get(url);
                List<String> ids = new ArrayList<>();
                Matcher matcher = ID.matcher(response);
                while (matcher.find()) {
                    ids.add(matcher.group(1));
                }
                // On success succeeded[0] is left untouched, so the caller has to set it to true
                // beforehand.
                return ids.toArray(new String[0]);
            } catch (IOException e) {
                last = e;
            }
        }

        logger.warn("Failed to search PubMed for {}: {}", geneNames, last == null ? "" : last.getMessage());
        succeeded[0] = false;
        return new String[0];
    }

    private static String group(List<String> words, String field, String operator) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < words.size(); i++) {
            if (i > 0) sb.append(operator);
            sb.append('"').append(words.get(i).replace('+', ' ')).append('"').append(field);
        }
        return sb.append(')').toString();
    }

    private static String baseUrl() {
        String base = System.getProperty("kgga.ncbi.eutils", DEFAULT_EUTILS);
        return base.endsWith("/") ? base : base + "/";
    }

    private static String get(String address) throws IOException {
        // The connect timeout is 30 s and the read timeout 60 s. A status other than 200 is thrown
        // as an IOException, so it counts as a failed attempt and is retried.
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + address);
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                input.transferTo(output);
                return output.toString(StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
