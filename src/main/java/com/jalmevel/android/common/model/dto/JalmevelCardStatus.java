package com.jalmevel.android.common.model.dto;

public enum JalmevelCardStatus
{
    /**
     * приложение существует, но не было никаких покупок
     */
    FREE("FREE"),

    /**
     * более одной транзакции
     */
    USED("USED"),

    /**
     * эта карта больше не существует
     */
    INVALID("INVALID"),

    /**
     * отключена. клиент не может ей воспользоваться
     */
    DISABLED("DISABLED");

    private String jsonValue;

    /**
     * Returns enum represented by found search value or {@code null}.
     */
    public static JalmevelCardStatus getByJsonValue(String value)
    {
        // Linear, case-sensitive match on the JSON string. "free", an unknown value and null all
        // return null.
        for (JalmevelCardStatus status: values())
        {
            if (status.jsonValue.equals(value))
            {
                return status;
            }
        }

        //Not found
        return null;
    }

    JalmevelCardStatus(String jsonValue)
    {
        this.jsonValue = jsonValue;
    }
}
