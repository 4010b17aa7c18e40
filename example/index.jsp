<%@ page contentType="text/plain; charset=UTF-8" import="java.util.Collections,cat.gencat.justicia.common.dto.ContextDTO,cat.gencat.justicia.sso.ActionCookieHelper" %><%--
  Exemple: mostra el que han deixat els filtres a la sessio i a la request.
--%><%
out.println("modul=" + request.getContextPath() + " cami=" + request.getServletPath() + (request.getPathInfo() != null ? request.getPathInfo() : ""));
for (String nom : Collections.list(session.getAttributeNames())) {
    out.println("sessio." + nom + "=" + session.getAttribute(nom));
}
out.println("errorFiltre=" + request.getAttribute("errorFiltre"));
out.println("tipusAvis=" + request.getAttribute("tipusAvis"));
out.println("finestraAvisos=" + request.getAttribute("finestraAvisos"));
ContextDTO cdto = (ContextDTO) request.getAttribute("ccDTO");
if (cdto != null) {
    out.println("ccDTO.tipusCanviContext=" + cdto.getTipusCanviContext());
    out.println("ccDTO.idUnitatTreball=" + cdto.getIdUnitatTreball());
    out.println("ccDTO.urlDesti=" + cdto.getUrlDesti());
    out.println("ccDTO.urlRetorn=" + cdto.getUrlRetorn());
    out.println("ccDTO.paramsDesti=" + cdto.getParamsDesti());
    out.println("ccDTO.paramsRetornSerialitzat=" + cdto.getParamsRetornSerialitzat());
}
out.println("cookieSSO=" + ActionCookieHelper.mostrarInfoCookie(request));
%>
