package org.sytabex.android.datalogger.model.dto;

import org.sytabex.android.datalogger.model.PhenomenaGroupedByCategory;

/**
 * The query server's phenomena answer, read by Gson: a status and the phenomena grouped by
 * category.
 */
public class PhenomenaResponse {

	/**
	 * Gson maps the JSON keys "response" and "results" to these fields by name, so renaming a
	 * field breaks the mapping.
	 */
	private CommonResponse response;

	private PhenomenaGroupedByCategory results;

	public CommonResponse getResponse() {
		return response;
	}

	public void setResponse(CommonResponse response) {
		this.response = response;
	}

	public PhenomenaGroupedByCategory getResults() {
		return results;
	}

	public void setResults(PhenomenaGroupedByCategory results) {
		this.results = results;
	}
}
