package com.milerix.ultra.utils;

/**
 * Normaliza espaços internos de títulos de categorias sem alterar o conteúdo
 * visível que vem do provedor. Remove espaços duplicados e garante um espaço
 * simples antes/depois de emojis/símbolos soltos apenas quando o título combina
 * texto e ícone (por exemplo: "📺  DUAL 📷" -> "📺 DUAL 📷").
 */
public final class DravebexCategoryTitleNormalizer {
    private DravebexCategoryTitleNormalizer() {
    }

    /**
     * Null stays null, and a whitespace-only title becomes "". No-break, figure and narrow
     * no-break spaces count as spaces.
     */
    public static String normalize(String raw) {
        if (raw == null) return null;
        String normalized = raw
                .replace('\u00A0', ' ')
                .replace('\u2007', ' ')
                .replace('\u202F', ' ')
                .replaceAll("\\s+", " ")
                .trim();
        if (normalized.isEmpty()) return normalized;

        // Icon runs include the variation selector and zero-width joiner so combined emoji stay
        // one run. For example, "📺DUAL" becomes "📺 DUAL".
        String iconChar = "(?:\\p{So}|\\uFE0F|\\u200D)";
        // A title of icons alone has no text to space them from, so it is kept as it is.
        if (normalized.matches("(?:" + iconChar + "|\\s)+")) return normalized;
        normalized = normalized
                .replaceAll("^((?:" + iconChar + ")+)\\s*(?=\\S)", "$1 ")
                .replaceAll("(?<=\\S)\\s*((?:" + iconChar + ")+)$", " $1")
                .replaceAll("\\s+", " ")
                .trim();
        return normalized;
    }
}
