<?xml version="1.0" encoding="UTF-8"?>
<!-- Import bankovniho vypisu camt.053.001.02 do evidence banka. -->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:camt="urn:iso:std:iso:20022:tech:xsd:camt.053.001.02"
    exclude-result-prefixes="camt">
  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

  <xsl:template match="/">
    <fenvenia version="1.0">
      <xsl:apply-templates select="camt:Document/camt:BkToCstmrStmt/camt:Stmt/camt:Ntry"/>
    </fenvenia>
  </xsl:template>

  <xsl:template match="camt:Ntry">
    <banka>
      <id>ext:camt:<xsl:value-of select="camt:AcctSvcrRef"/></id>
      <typPohybuK>
        <xsl:choose>
          <xsl:when test="camt:CdtDbtInd = 'CRDT'">typPohybu.prijem</xsl:when>
          <xsl:otherwise>typPohybu.vydej</xsl:otherwise>
        </xsl:choose>
      </typPohybuK>
      <datVyst><xsl:value-of select="camt:BookgDt/camt:Dt"/></datVyst>
      <sumOsv><xsl:value-of select="camt:Amt"/></sumOsv>
      <mena>code:<xsl:value-of select="camt:Amt/@Ccy"/></mena>
      <popis><xsl:value-of select="camt:AddtlNtryInf"/></popis>
    </banka>
  </xsl:template>
</xsl:stylesheet>
