/*
 * Static helpers that read navigation data from Vaadin router events: the first value of a named
 * query parameter, such as origin, and the detail object's numeric ID or UUID from route
 * parameters. A null event or an absent parameter gives null or an empty Optional rather than an
 * exception.
 */
package be.tallenex.vaadincommon.core.util;

import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEvent;
import com.vaadin.flow.router.BeforeLeaveEvent;
import com.vaadin.flow.router.Location;
import com.vaadin.flow.router.QueryParameters;
import com.vaadin.flow.router.RouteParameters;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public class BeforeEventUtil {
	/**
	 * Route template parameter names; routes read through these helpers must declare their
	 * parameters under exactly these names, or the lookups come back empty.
	 */
	public static final String DETAIL_OBJECT_UUID = "detailObjectUUID";
	public static final String DETAIL_OBJECT_ID = "detailObjectID";

	public static String getQueryParameter(BeforeEvent event, String name) {
		if(event == null) return null;
		Location location = event.getLocation();
		QueryParameters queryParameters = location.getQueryParameters();
		Map<String, List<String>> parametersMap = queryParameters.getParameters();
		List<String> originValues = parametersMap.get(name);

		String origin = null;
		if (originValues != null) {
			// Only the first value is kept, so "?origin=list&origin=home" yields "list"; an absent
			// parameter yields null.
			origin = originValues.stream().findFirst().orElse(null);
		}
		return origin;
	}

	public static String getOrigin(BeforeEvent event) {
		return getQueryParameter(event,"origin");
	}

	public static Optional<Long> getDetailObjectId(BeforeEnterEvent event) {
		if(event == null) return Optional.empty();
		// A value that is present but not numeric makes Long.parseLong throw NumberFormatException
		// instead of giving an empty Optional.
		return event.getRouteParameters().get(DETAIL_OBJECT_ID).map(Long::parseLong);
	}
	public static Optional<String> getDetailObjectUuid(BeforeEnterEvent event) {
		if(event == null) return Optional.empty();
		return getDetailObjectUuid(event.getRouteParameters());
	}
	public static Optional<String> getDetailObjectUuid(BeforeLeaveEvent event) {
		if(event == null) return Optional.empty();
		return getDetailObjectUuid(event.getRouteParameters());
	}
	public static Optional<String> getDetailObjectUuid(RouteParameters routeParameters) {
		if(routeParameters == null) return Optional.empty();
		return routeParameters.get(DETAIL_OBJECT_UUID);
	}
}
