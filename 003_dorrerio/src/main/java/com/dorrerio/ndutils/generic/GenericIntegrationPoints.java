package com.dorrerio.ndutils.generic;

import java.util.ArrayList;
import java.util.List;

/**
 * One generic integration point of the generic entry points file, built by Gson from the file's
 * JSON array: the method (fqm) it applies to and the operations run at its entry and exit.
 */
public class GenericIntegrationPoints {

    private String fqm;
    private boolean enabled;
    private boolean injectTransactionContextField;
    private Entry entry;
    private Exit exit;

    public String getFqm() {
        return fqm;
    }

    public void setFqm(String fqm) {
        this.fqm = fqm;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isInjectTransactionContextField() {
        return injectTransactionContextField;
    }

    public void setInjectTransactionContextField(boolean injectTransactionContextField) {
        this.injectTransactionContextField = injectTransactionContextField;
    }

    public Entry getEntry() {
        return entry;
    }

    public void setEntry(Entry entry) {
        this.entry = entry;
    }

    public Exit getExit() {
        return exit;
    }

    public void setExit(Exit exit) {
        this.exit = exit;
    }

    /**
     * Operations run, in list order, when the method is entered.
     */
    public static class Entry {
        private List<Operation> operations = new ArrayList<Operation>();

        public List<Operation> getOperations() {
            return operations;
        }

        public void setOperations(List<Operation> operations) {
            this.operations = operations;
        }
    }

    /**
     * Operations run, in list order, when the method exits.
     */
    public static class Exit {
        private List<Operation> operations = new ArrayList<Operation>();

        public List<Operation> getOperations() {
            return operations;
        }

        public void setOperations(List<Operation> operations) {
            this.operations = operations;
        }
    }

    /**
     * One operation: its name (an IntegrationPointProcessor.OperationType), the id its result is
     * stored under, the target (a class to instantiate, or the index of a call argument when 0 or
     * more) and the expression chain run on that target.
     */
    public static class Operation {
        private int id;
        private String name;
        private String className;
        private int index = -1;
        private Expression expression;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getClassName() {
            return className;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public Expression getExpression() {
            return expression;
        }

        public void setExpression(Expression expression) {
            this.expression = expression;
        }
    }

    /**
     * One step of an operation: a method call ("method", value "name(type,...)" with params) or a
     * field read ("field", value the field name) on the previous step's result, followed by the
     * next step, if any. The result of running the step is kept on the (cloned) expression.
     */
    public static class Expression implements Cloneable {
        private String upon;
        private String value;
        private String[] params;
        private Expression expression;
        private transient Object result;

        public String getUpon() {
            return upon;
        }

        public void setUpon(String upon) {
            this.upon = upon;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String[] getParams() {
            return params;
        }

        public void setParams(String[] params) {
            this.params = params;
        }

        public Expression getExpression() {
            return expression;
        }

        public void setExpression(Expression expression) {
            this.expression = expression;
        }

        public Object getResult() {
            return result;
        }

        public void setResult(Object result) {
            this.result = result;
        }

        /**
         * A shallow copy: the chained expression is shared, and the callers clone it in turn when
         * they step to it.
         */
        @Override
        public Expression clone() throws CloneNotSupportedException {
            return (Expression) super.clone();
        }
    }
}
