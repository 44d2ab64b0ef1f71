package br.com.alvinia.rondaseguranca;

/**
 * Classe auxiliar gerada automaticamente pelo Android.
 *
 * Normalmente usada para guardar ids de recursos como layouts,
 * ids de views, strings, cores, etc.
 */
public final class R {

    /**
     * Construtor privado para garantir que essa classe não seja instanciada.
     */
    private R() {
    }

    /**
     * Ids de estilos do projeto.
     */
    public static final class style {
        public static int Theme_RondaSeguranca = 2131690092;

        /**
         * Construtor privado para evitar instanciação.
         */
        private style() {
        }
    }

    /**
     * Ids de identificação de componentes da interface
     * (TextView, Button, LinearLayout, etc).
     */
    public static final class id {
        public static int txtHello = 2131231185;

        /**
         * Construtor privado para evitar instanciação.
         */
        private id() {
        }
    }

    /**
     * Ids de arquivos de layout XML.
     */
    public static final class layout {
        public static int activity_main = 2131427356;

        /**
         * Construtor privado para evitar instanciação.
         */
        private layout() {
        }
    }
}
