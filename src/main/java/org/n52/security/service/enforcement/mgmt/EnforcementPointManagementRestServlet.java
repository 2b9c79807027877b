/*
 * Routes REST requests for enforcement points to an ordered list of command objects, each wrapping
 * calls on one EnforcementPointManagementService. init resolves that service and builds the list.
 * service lower-cases parameter names, fills in a default content type and encoding, and chooses
 * the output type. It rejects anything but JSON output with 406, then hands the request to the
 * first command whose canProcess accepts it. Each command writes its own JSON reply or sends an
 * HTTP error.
 */
package org.n52.security.service.enforcement.mgmt;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.JsonConfig;

import org.n52.security.authentication.AuthenticationContext;
import org.n52.security.authentication.AuthenticationContextUtil;
import org.n52.security.authentication.principals.UsernameIDPrincipal;
import org.n52.security.service.config.SecurityConfig;
import org.n52.security.service.config.ServiceConfig;
import org.n52.security.service.config.support.AbstractSecurityServiceServlet;

/**
 * Servlet to allow REST calls as browser alternative to the WebServices.
 * Provides EnforcementPoint access.
 * <p>
 * Supported HTTP verbs:
 * <p>
 * GET    $BASEURL/enforcementpoints?[endpoint=...&first=...&max=...&sort=...]
 * returns a List of available enforcement points.
 * parameters: Returns EnforcementPoints matching the endpoint property
 * GET    $BASEURL/enforcementpoints/count?endpoint=...
 * returns a count of available enforcement points.
 * parameters: Counts EnforcementPoints matching the endpoint property
 * GET    $BASEURL/enforcementpoints/enforcementpoint/[[id]]
 *  -> returns the enforcement point identified by the id (if exists) in a json array
 * POST   $BASEURL/enforcementpoints
 *  -> creates a new enforcement point from the json input
 * PUT    $BASEURL/enforcementpoints/enforcementpoint/[[id]]
 *  -> changes an existing enforcement point matching the id
 * DELETE $BASEURL/enforcementpoints/enforcementpoint/[[id]]
 *  -> deletes the enforcement point matching the id
 * <p>
 * Input parameters
 * <p>
 * get  urlencoded
 * post json
 * put  json
 * delete
 * <p>
 * Output parameters
 * <p>
 * only text/json is supported as output; if text/xml is requested, a 406 error is returned
 */
public class EnforcementPointManagementRestServlet extends AbstractSecurityServiceServlet {

	private static final long serialVersionUID = 5573151905410988640L;

	private static final String MIMETYPE_JSON = "text/json";

    private static final String MIMETYPE_JSON_UTF8 = "text/json;charset=utf-8";

	private static final String MIMETYPE_XML = "text/xml";

	/**
	 * Commands in dispatch order; service stops at the first one whose canProcess returns true.
	 * The list is filled by init and read on every request; while it is empty, every request ends
	 * in 404.
	 */
	private List m_pathCommands = new ArrayList();

    protected void init(ServletConfig servletConfig,
                        ServiceConfig serviceConfig,
                        SecurityConfig secConfig) {

        EnforcementPointManagementService managementService = null;

        // The service comes from the configured instance first, and from the property
        // "enforcementPointManagementService" only when the instance is not of that type; the
        // property value is cast unchecked, so a value of another type fails with
        // ClassCastException.
        if (serviceConfig.getInstance() instanceof EnforcementPointManagementService) {
            managementService = (EnforcementPointManagementService) serviceConfig.getInstance();
        }
        if (managementService == null) {
            managementService = (EnforcementPointManagementService) serviceConfig.getProperties().get("enforcementPointManagementService");
        }

        if (managementService == null) {
            throw new IllegalStateException("please configure a <" +
                                            EnforcementPointManagementService.class.getName() + "> at service <" + getServiceName() + ">");
        }
        // Clearing first keeps a repeated init from appending a second set of commands, which
        // would never be reached because the first set always matches earlier, yet would hold the
        // older service.
        m_pathCommands.clear();

        // keep the commands order!
        m_pathCommands.add(new GetEnforcementPointsCommand(managementService));
        // The present tests don't overlap: exact "/enforcementpoints", exact
        // "/enforcementpoints/count", and the "/enforcementpoints/enforcementpoint/" prefix per
        // verb. Because the first match wins, a new command with a broader test must go after the
        // narrower ones it would otherwise shadow.
        m_pathCommands.add(new GetEnforcementPointCountCommand(managementService));
        m_pathCommands.add(new GetEnforcementPointCommand(managementService));
        m_pathCommands.add(new UpdateEnforcementPointCommand(managementService));
        m_pathCommands.add(new DeleteEnforcementPointCommand(managementService));
        m_pathCommands.add(new CreateEnforcementPointCommand(managementService));
    }

    /**
     * Performs the basic REST stuff .
     *
     * {@inheritDoc}
     */
    protected void service(HttpServletRequest req,
                           HttpServletResponse resp) throws ServletException,
                                                      IOException {

        Map parameters = getParameterMap(req);

        String encoding = getEncoding(req);
        String contentType = getContentType(req);
        String acceptMimeType = getAcceptMimeType(req, parameters);

        // getAcceptMimeType yields only text/json or text/xml, so this turns every XML request
        // into 406 before any command is consulted.
        if (!MIMETYPE_JSON.equals(acceptMimeType)) {
            resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "only " + MIMETYPE_JSON + " are accepted");
            return;
        }

        // Path info is relative to the servlet mapping, e.g. "/enforcementpoints/count"; with no
        // extra path it is "/", which no command matches, so the reply is 404.
        String path = getPath(req);
        String baseURL = getServletUrlString(req);
        Iterator commands = this.m_pathCommands.iterator();

        while (commands.hasNext()) {
            PathCommand command = (PathCommand) commands.next();

            // Every canProcess shown tests only method and path, so the first command matching
            // those decides, whatever the content type.
            if (command.canProcess(req.getMethod(), path, contentType, parameters)) {
                InputStream input = req.getInputStream();

                // The body is read only when the content type starts with text/json (e.g.
                // "text/json;charset=utf-8") and is decoded with the request encoding. Overloads a
                // command does not override answer 406, so GET or DELETE sent with a JSON content
                // type is rejected, as is POST or PUT without one; "application/json" takes the
                // body-less path.
                if ((contentType.startsWith(MIMETYPE_JSON)) && (input != null)) {
                    JSON jsonInput = JSONSerializer.toJSON(new String(input.readAllBytes(), encoding));
                    command.process(req.getMethod(), path, parameters, acceptMimeType, baseURL, resp, jsonInput);
                } else {
                    command.process(req.getMethod(), path, parameters, acceptMimeType, baseURL, resp);
                }
                // Exactly one command handles a request; returning here keeps the 404 below from
                // following a reply.
                return;
            }
        }
        resp.sendError(HttpServletResponse.SC_NOT_FOUND, "resource not found");
    }

    /**
     * Defaulting a missing header to the form type keeps the startsWith test in service from
     * seeing null and sends body-less requests down the non-JSON path.
     */
    private String getContentType(HttpServletRequest req) {
        String contentType = req.getContentType();
        if (contentType == null) {
            contentType = "application/x-www-form-urlencoded";
        }
        return contentType;
    }

    /**
     * Used only to decode a JSON body; without a declared charset the bytes are read as UTF-8.
     */
    private String getEncoding(HttpServletRequest req) {
        String encoding = req.getCharacterEncoding();
        if (encoding == null) {
            encoding = "UTF-8";
        }
        return encoding;
    }

    /**
     * Maps each lower-cased parameter name to its first value, so "?Endpoint=a&endpoint=b" yields
     * one "endpoint" key. Which of the two values survives depends on the iteration order of the
     * request's map, and any further values of one name are dropped.
     */
    private Map getParameterMap(HttpServletRequest req) {
        Map orgMap = req.getParameterMap();
        Map smallCapsMap = new HashMap();

        for (Iterator entries = orgMap.entrySet().iterator(); entries.hasNext(); ) {
            Map.Entry param = (Map.Entry) entries.next();
            smallCapsMap.put(((String) param.getKey()).toLowerCase(), ((String[]) param.getValue())[0]);
        }
        return smallCapsMap;
    }

    private String getPath(HttpServletRequest req) {
        String pathInfo = req.getPathInfo();
        if (pathInfo == null) {
            pathInfo = "/";
        }
        return pathInfo;
    }

    private String getAcceptMimeType(HttpServletRequest req, Map params) {
        String format = (String) params.get("format");
        String acceptHeader = req.getHeader("accept");
        if ((((format != null) && (format.contains(MIMETYPE_XML))) || ((acceptHeader != null) && (acceptHeader.contains(MIMETYPE_XML))))) {
            return MIMETYPE_XML;
        } else {
            return MIMETYPE_JSON;
        }
    }

    /**
     * Base for the route handlers: canProcess selects the handler, then one of the two process
     * overloads runs. Both overloads default to a 406 reply, so a subclass overrides only the
     * variant matching the body it accepts. The shared helpers extract ids from paths, parse
     * paging numbers and copy editable fields.
     */
    private static abstract class PathCommand {

		private EnforcementPointManagementService m_managementService;

		public PathCommand(EnforcementPointManagementService managementService) {
			m_managementService = managementService;
		}

		public abstract boolean canProcess(String method, String path,
				String contentType, Map parameters);

		public void process(String method, String path, Map parameters,
				String acceptMimeType, String baseURL,
				HttpServletResponse resp) throws IOException {
			writeNotAcceptedError(resp);
		}

		public void process(String method, String path, Map parameters,
				String acceptMimeType, String baseURL,
				HttpServletResponse resp, JSON jsonInput) throws IOException {
			writeNotAcceptedError(resp);
		}

		protected void writeNotAcceptedError(HttpServletResponse resp)
				throws IOException {
			resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE,
					"not accepted");
		}

		/**
		 * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text,
		 * so a missing or malformed parameter both give defValue; "10" gives 10, "ten" gives
		 * defValue.
		 */
		protected int parseInt(String inparam, int defValue) {
			try {
				return Integer.parseInt(inparam);
			} catch (NumberFormatException e) {
				// ignore wrong inparam;
				return defValue;
			}
		}

		/**
		 * Returns the capture groups of a full match (matches(), not find()) in order, or an empty
		 * array when the whole path does not match. The callers' pattern captures the segment
		 * after "/enforcementpoints/enforcementpoint/" up to the next slash:
		 * "/enforcementpoints/enforcementpoint/ep1/x" gives ["ep1"], and a path ending right after
		 * that prefix gives [""].
		 */
		protected String[] getGroups(String regex, String path) {
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(path);

			if (matcher.matches()) {
				String[] resultgroups = new String[matcher.groupCount()];
				for (int i = 1; i <= matcher.groupCount(); i++) {
					resultgroups[i - 1] = matcher.group(i);
				}
				return resultgroups;

			} else {
				return new String[0];
			}
		}

        /**
         * Copies the editable fields from update onto target; the id is not copied, so target
         * keeps the id it was created or looked up with.
         */
        protected void merge(EnforcementPoint target, EnforcementPoint update, boolean isCreation) {
            target.setActivated(update.isActivated());
            target.setAuthenticationSchemes(update.getAuthenticationSchemes());

            // When a user is authenticated, the name of the first UsernameIDPrincipal from the
            // subject becomes createdBy/changedBy, overriding the input. The subject must then
            // hold at least one such principal, otherwise next() throws NoSuchElementException.
            // Without an authenticated context, the values from the input are kept.
            AuthenticationContext ctx = AuthenticationContextUtil.getCurrentAuthenticationContext();
            // createdAt and createdBy are set only on creation, so an update leaves the stored
            // values untouched.
            if (isCreation) {
                target.setCreatedAt(new Date());
                if (ctx != null && ctx.isAuthenticated()) {
                    target.setCreatedBy(ctx.getSubject().getPrincipals(UsernameIDPrincipal.class).iterator().next().getName());
                } else {
                    target.setCreatedBy(update.getCreatedBy());
                }
            }

            // changedAt is stamped with server time on every merge; any timestamp in the input is
            // ignored.
            target.setChangedAt(new Date());
            if (ctx != null && ctx.isAuthenticated()) {
                target.setChangedBy(ctx.getSubject().getPrincipals(UsernameIDPrincipal.class).iterator().next().getName());
            } else {
                target.setChangedBy(update.getChangedBy());
            }
            // Each of these fields is taken from update as deserialized, so the stored value is
            // replaced by whatever the input bean holds for it, even null.
            target.setDescription(update.getDescription());
            target.setEndpoint(update.getEndpoint());
            target.setEndpointPolicyId(update.getEndpointPolicyId());
            target.setModule(update.getModule());
            target.setProperties(update.getProperties());
		}

		protected EnforcementPointManagementService getManagementService() {
			return m_managementService;
		}
	}

    private static class CreateEnforcementPointCommand extends PathCommand {

		public CreateEnforcementPointCommand(
				EnforcementPointManagementService managementService) {
			super(managementService);
		}

		public boolean canProcess(String method, String path,
				String contentType, Map parameters) {
			// Only the exact collection path matches; "/enforcementpoints/" with a trailing slash
			// falls through to 404.
			return "POST".equals(method) && path.equals("/enforcementpoints");
		}

		public void process(String method, String path, Map parameters,
				String acceptMimeType, String baseURL,
				HttpServletResponse resp, JSON jsonInput) throws IOException {
			JsonConfig jsonConfig = new JsonConfig();
            jsonConfig.setRootClass(EnforcementPoint.class);
			// The JSON body is mapped onto an EnforcementPoint bean; its id decides both the
			// existence check and the id of the stored point.
			EnforcementPoint newEp = (EnforcementPoint) JSONSerializer.toJava(jsonInput, jsonConfig);

			// An existing id is refused with 403 instead of being overwritten; changing it is left
			// to PUT.
			if (getManagementService().existsEnforcementPoint(newEp.getId())) {
				resp.sendError(HttpServletResponse.SC_FORBIDDEN,
						"use PUT /enforcementpoints/enforcementpoint/{id} to change allready existing enforcement points");
				return;
			}

			// The service creates the stored instance for the id, and merge fills it with the
			// input and creation metadata; nothing is persisted until saveEnforcementPoint.
			EnforcementPoint storedEp = getManagementService()
					.createEnforcementPoint(newEp.getId());

			merge(storedEp, newEp, true);
			getManagementService().saveEnforcementPoint(storedEp);

			if (MIMETYPE_JSON.equals(acceptMimeType)) {
				JSONObject response = new JSONObject();

				response.element("status", "success");
				// The reply gives the location of the new point, e.g. baseURL +
				// "/enforcementpoints/enforcementpoint/ep1" for id ep1, a path that GET, PUT and
				// DELETE accept.
				response.element("url", baseURL + "/enforcementpoints/enforcementpoint/" + newEp.getId());

				resp.setContentType(MIMETYPE_JSON_UTF8);
				resp.getWriter().write(response.toString());
			} else {
				writeNotAcceptedError(resp);
			}
		}
	}

	private static class UpdateEnforcementPointCommand extends PathCommand {

		public UpdateEnforcementPointCommand(
				EnforcementPointManagementService managementService) {
			super(managementService);
		}

		public boolean canProcess(String method, String path,
				String contentType, Map parameters) {
			return "PUT".equals(method)
					&& path.startsWith("/enforcementpoints/enforcementpoint/");
		}

		/**
		 * <li>merges the json input into the existing enforcement point identified by the id in the path
		 */
		public void process(String method, String path, Map parameters,
				String acceptMimeType, String baseURL,
				HttpServletResponse resp, JSON jsonInput) throws IOException {
			String[] ids = getGroups(
					"/enforcementpoints/enforcementpoint/((?:[\\w]|[^/])*).*",
					path);
			if (ids.length == 0) {
				writeNotAcceptedError(resp);
				return;
			}
			String id = ids[0];

			EnforcementPoint ep = getManagementService()
					.getEnforcementPointById(id);

			// An unknown id is reported as 404 here, while GET answers the same case with an empty
			// array.
			if (ep == null) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, "endpoint "
						+ id + " not found");
				return;
			}

			JsonConfig jsonConfig = new JsonConfig();
            jsonConfig.setRootClass(EnforcementPoint.class);
			// The id is taken from the path only; an id in the body lands in epInput, but merge
			// never copies it, so a PUT cannot rename the point.
			EnforcementPoint epInput = (EnforcementPoint) JSONSerializer.toJava(jsonInput, jsonConfig);

			merge(ep, epInput, false);
			getManagementService().saveEnforcementPoint(ep);

			if (MIMETYPE_JSON.equals(acceptMimeType)) {
				JSONObject response = new JSONObject();

				response.element("status", "success");

				resp.setContentType(MIMETYPE_JSON_UTF8);
				resp.getWriter().write(response.toString());
			} else {
				writeNotAcceptedError(resp);
			}
		}
	}

	private static class DeleteEnforcementPointCommand extends PathCommand {

		public DeleteEnforcementPointCommand(
				EnforcementPointManagementService managementService) {
			super(managementService);
		}

		public boolean canProcess(String method, String path,
				String contentType, Map parameters) {
			return "DELETE".equals(method)
					&& path.startsWith("/enforcementpoints/enforcementpoint/");
		}

		/**
		 * deletes the enforcement point identified by the id in the path
		 */
		public void process(String method, String path, Map parameters,
				String acceptMimeType, String baseURL, HttpServletResponse resp)
				throws IOException {
			String[] ids = getGroups(
					"/enforcementpoints/enforcementpoint/((?:[\\w]|[^/])*).*",
					path);
			if (ids.length == 0) {
				writeNotAcceptedError(resp);
				return;
			}
			String id = ids[0];

			// No lookup precedes the delete, so success is reported for any id the service call
			// returns for without throwing; an exception from it propagates out of service.
			getManagementService().deleteEnforcementPointById(id);
			if (MIMETYPE_JSON.equals(acceptMimeType)) {
				JSONObject response = new JSONObject();

				response.element("status", "success");

				resp.setContentType(MIMETYPE_JSON_UTF8);
				resp.getWriter().write(response.toString());
			} else {
				writeNotAcceptedError(resp);
			}
		}
	}

    private static class GetEnforcementPointCommand extends PathCommand {

		public GetEnforcementPointCommand(
				EnforcementPointManagementService managementService) {
			super(managementService);
		}

		public boolean canProcess(String method, String path,
				String contentType, Map parameters) {
			return "GET".equals(method)
					&& path.startsWith("/enforcementpoints/enforcementpoint/");
		}

		/**
		 * <li>group id contains the id of the wanted enforcement point.
		 */
		public void process(String method, String path, Map parameters,
				String acceptMimeType, String baseURL, HttpServletResponse resp)
				throws IOException {
			String[] ids = getGroups(
					"/enforcementpoints/enforcementpoint/((?:[\\w]|[^/])*).*",
					path);
			if (ids.length == 0) {
				writeNotAcceptedError(resp);
				return;
			}
			String id = ids[0];

			// A missing id gives 200 with "[]"; a found one gives a one-element array holding
			// every bean property as serialized by JSONSerializer.
			EnforcementPoint ep = getManagementService().getEnforcementPointById(id);
			if (MIMETYPE_JSON.equals(acceptMimeType)) {
				JSONArray response = new JSONArray();
				if (ep != null) {
					JSONObject jsonEp = (JSONObject)JSONSerializer.toJSON(ep);

					response.element(jsonEp);
				}
				resp.setContentType(MIMETYPE_JSON_UTF8);
				resp.getWriter().write(response.toString());
			} else {
				writeNotAcceptedError(resp);
			}
		}
	}

    private static class GetEnforcementPointsCommand extends PathCommand {

		public GetEnforcementPointsCommand(
				EnforcementPointManagementService managementService) {
			super(managementService);
		}

		public boolean canProcess(String method, String path,
				String contentType, Map parameters) {
			return "GET".equals(method) && "/enforcementpoints".equals(path);
		}

		/**
		 * <li>optional parameter 'endpoint' searches endpoint field
		 */
		public void process(String method, String path, Map parameters,
				String acceptMimeType, String baseURL, HttpServletResponse resp)
				throws IOException {
			Iterator eps = null;

			String endpoint = (String) parameters.get("endpoint");
			// first and max default to -1 when absent or non-numeric and are passed on unchanged;
			// their meaning lies with the management service.
			int first = parseInt((String)parameters.get("first"), -1);
			int max = parseInt((String)parameters.get("max"), -1);
			String sort = (String)parameters.get("sort");
			String[] sortprops = null;
			boolean[] order = null;

			// sort is a comma-separated list of "property [direction]" tokens: "endpoint
			// desc,module" gives sortprops [endpoint, module] and order [false, true]. Only a
			// missing direction or exactly "asc" sorts ascending, so "ASC" sorts descending.
			// Tokens are split on single spaces without trimming, so "endpoint, module" gives the
			// property name "" for the second part.
			if (sort != null && sort.length() > 0) {
				String[] sortparts = sort.split(",");
				sortprops = new String[sortparts.length];
				order = new boolean[sortparts.length];

				for (int i = 0; i < sortparts.length; i++) {
					String[] sortpart = sortparts[i].split(" ");
					sortprops[i] = sortpart[0];
					order[i] = (sortpart.length < 2 || "asc".equals(sortpart[1]));
				}
			}

			// Both arrays reach the service non-null and of equal length; without sort they are
			// empty.
			sortprops = (sortprops == null ? new String[] {} : sortprops);
			order = (order == null ? new boolean[] {} : order);

			// An empty endpoint parameter counts as absent, and all points are listed.
			if (endpoint != null && endpoint.length() != 0) {
				eps = getManagementService()
						.getEnforcementPointsWithProperty("endpoint", endpoint, first, max, sortprops, order);
			} else {
				eps = getManagementService().getEnforcementPoints(first, max, sortprops, order);
			}

			if (MIMETYPE_JSON.equals(acceptMimeType)) {
				JSONArray response = new JSONArray();
				while (eps.hasNext()) {
					EnforcementPoint ep = (EnforcementPoint) eps.next();

                    // List entries are summaries: a url usable for GET/PUT/DELETE plus id, module,
                    // endpoint, createdBy and authenticationSchemes; the full bean is returned
                    // only by the single-item GET.
                    JSONObject jsonEp = new JSONObject();

                    jsonEp.element("url", baseURL + "/enforcementpoints/enforcementpoint/"+ep.getId());
					jsonEp.element("id", ep.getId());
                    jsonEp.element("module", ep.getModule());
                    jsonEp.element("endpoint", ep.getEndpoint());
                    jsonEp.element("createdBy", ep.getCreatedBy());
                    jsonEp.element("authenticationSchemes", ep.getAuthenticationSchemes());
                    response.element(jsonEp);
				}

				resp.setContentType(MIMETYPE_JSON_UTF8);
				resp.getWriter().write(response.toString());
			} else {
				writeNotAcceptedError(resp);
			}
		}
	}

    private static class GetEnforcementPointCountCommand extends PathCommand {

		public GetEnforcementPointCountCommand(
				EnforcementPointManagementService managementService) {
			super(managementService);
		}

		public boolean canProcess(String method, String path,
				String contentType, Map parameters) {
			return "GET".equals(method) && "/enforcementpoints/count".equals(path);
		}

		/**
		 * <li>optional parameter 'endpoint' searches endpoint field
		 */
		public void process(String method, String path, Map parameters,
				String acceptMimeType, String baseURL, HttpServletResponse resp)
				throws IOException {
			int count = 0;

			String endpoint = (String) parameters.get("endpoint");

			// As in the list command, an empty endpoint counts as absent and the total count is
			// returned.
			if (endpoint != null && endpoint.length() != 0) {
				count = getManagementService()
						.countEnforcementPointsWithProperty("endpoint", endpoint);
			} else {
				count = getManagementService().countEnforcementPoints();
			}

			if (MIMETYPE_JSON.equals(acceptMimeType)) {
				JSONObject response = new JSONObject();
				// The reply is a single object, e.g. {"count":3}.
				response.element("count", count);

				resp.setContentType(MIMETYPE_JSON_UTF8);
				resp.getWriter().write(response.toString());
			} else {
				writeNotAcceptedError(resp);
			}
		}
	}
}
