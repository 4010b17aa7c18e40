<%@ page contentType="text/plain; charset=UTF-8" import="java.util.HashMap,java.util.Map,java.security.SignatureException,cat.gencat.justicia.common.dto.ContextDTO,cat.gencat.justicia.canviContext.CanviContext" %><%--
  Exemple: l'accio d'un modul que porta l'usuari a un altre modul o unitat.
  Parametres: tipusCanvi, idUnitat, urlDesti, urlRetorn, modulDesti, desti.<clau> (paramsDesti),
  retorn (paramsRetorn), idUnitatEJCAT, i metode=realitzar per a realitzarCanviContext.
--%><%
ContextDTO cdto = new ContextDTO();
if (request.getParameter("tipusCanvi") != null) {
    cdto.setTipusCanviContext(ContextDTO.TipusCanviContext.valueOf(request.getParameter("tipusCanvi")));
}
cdto.setIdUnitatTreball(request.getParameter("idUnitat"));
cdto.setUrlDesti(request.getParameter("urlDesti"));
cdto.setUrlRetorn(request.getParameter("urlRetorn"));
cdto.setModulDesti(request.getParameter("modulDesti"));
Map<String, String> paramsDesti = new HashMap<String, String>();
for (String nom : request.getParameterMap().keySet()) {
    if (nom.startsWith("desti.")) {
        paramsDesti.put(nom.substring("desti.".length()), request.getParameter(nom));
    }
}
if (!paramsDesti.isEmpty()) {
    cdto.setParamsDesti(paramsDesti);
}
if (request.getParameter("retorn") != null) {
    HashMap<String, String> paramsRetorn = new HashMap<String, String>();
    paramsRetorn.put("retorn", request.getParameter("retorn"));
    cdto.setParamsRetorn(paramsRetorn);
}
try {
    CanviContext canviContext = new CanviContext();
    if ("realitzar".equals(request.getParameter("metode"))) {
        canviContext.realitzarCanviContext(cdto, request, response);
    } else if (request.getParameter("idUnitatEJCAT") != null) {
        canviContext.completarCanviContext(cdto, request, response, request.getParameter("idUnitatEJCAT"));
    } else {
        canviContext.completarCanviContext(cdto, request, response);
    }
} catch (SignatureException e) {
    out.println("SignatureException: " + e.getMessage());
}
%>
